package app.resources;

/**
 * Web address of the allocation page. While it is unset, the in-app allocation screen opens
 * instead (StartupIntentHolder).
 */
public final class ResourceStrings {

    public static volatile String webAppUrl;

    private ResourceStrings() {
    }
}
