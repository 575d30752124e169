/*
 * Names the REST request kinds and maps each one to its URL path. getEntries returns a Kotlin
 * EnumEntries list built once from values().
 */
package atws.shared.auth.token;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OauthDhRestAPI$RequestType {
    Providers("/providers"),
    Authentication("/authorizations"),
    Userinfo("/userinfo"),
    Sessions("/dh/sessions");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String path;

    OauthDhRestAPI$RequestType(String path) {
        this.path = path;
    }

    public static EnumEntries<OauthDhRestAPI$RequestType> getEntries() {
        return $ENTRIES;
    }

    public final String getPath() {
        return this.path;
    }
}
