/*
 * Base contract for converter screen fragments: each subclass reports which of the four Type
 * values it represents, reacts to the convert action, supplies a second subtitle and chooses its
 * toolbar behavior.
 */
package atws.impact.converter;

import atws.activity.base.BaseFragment;
import atws.activity.base.BaseFragmentActivity;
import atws.shared.activity.base.BaseSubscription;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public abstract class ImpactConverterBaseFragment extends BaseFragment<BaseSubscription> {
    public abstract Type getConversionType();

    public abstract void onConvertAction();

    public abstract String getSubtitle2();

    /**
     * Returns null by default, so the flag stays unset unless a subclass overrides it; callers
     * must handle null and not only true or false.
     */
    public Boolean getKeepAliveFlag() {
        return null;
    }

    public abstract BaseFragmentActivity.ToolbarBehavior getToolbarBehavior();

    public enum Type {
        FROM, TO, CONVERT, POST;

        /**
         * Built once from values(), so getEntries returns the same shared list on every call.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Type> getEntries() {
            return $ENTRIES;
        }
    }
}
