/*
 * Lists the app's build flavors and answers which one is current. Each check compares a flavor's
 * stored name with the literal "standard", so only STANDARD counts as current. As a result isIB()
 * is true, isWL() and isWLEx() are false, and the single-flavor checks such as isMexem() and
 * isDaol() return false.
 */
package utils;

@Deprecated
public enum BuildFlavor {
    STANDARD("standard"),
    IMPACT("impact"),
    BAIDU("baidu"),
    GT("gt"),
    HSBC("hsbc_uae"),
    HANDYKEY("handykey"),
    MEXEM("mexem"),
    IL("il"),
    IL_GT("il_gt"),
    BLACKBULL_GT("blackbull_gt"),
    AGORA("agora"),
    CMS("cms"),
    RIYAD("riyad"),
    ALBILAD("albilad"),
    ALBILAD_GT("albilad_gt"),
    COAST("coast"),
    UOBKAYHIAN("uobkayhian"),
    HANDYTRADER("handytrader"),
    HANDYINVEST("handyinvest"),
    HANDYKEY_CN("handykey_cn"),
    BAIDU_WB("baidu_wb"),
    DAOL("daol");

    /**
     * The lowercase name that isCurrentFlavor compares.
     */
    private final String m_flavorName;

    private BuildFlavor(String name) {
        this.m_flavorName = name;
    }

    public boolean isCurrentFlavor() {
        return this.m_flavorName.equals("standard");
    }

    /**
     * Returns true at the first argument that is current; with no arguments the loop does not run
     * and the result is false. Example: oneOf(IMPACT, STANDARD) fails on IMPACT, then returns true
     * on STANDARD.
     */
    public static boolean oneOf(BuildFlavor... checkFlavors) {
        BuildFlavor[] flavors = checkFlavors;
        int count = checkFlavors.length;

        for(int i = 0; i < count; ++i) {
            BuildFlavor checkFlavor = flavors[i];
            if (checkFlavor.isCurrentFlavor()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMexem() {
        return MEXEM.isCurrentFlavor();
    }

    public static boolean isIB() {
        return oneOf(STANDARD, IMPACT, BAIDU, GT);
    }

    public static boolean isWL() {
        return !isIB();
    }

    /**
     * True only for a non-IB flavor outside the five flavors listed here.
     */
    public static boolean isWLEx() {
        return isWL() && !oneOf(HANDYKEY, HANDYTRADER, HANDYINVEST, HANDYKEY_CN, BAIDU_WB);
    }

    public static boolean isAnyAlbilad() {
        return oneOf(ALBILAD, ALBILAD_GT);
    }

    public static boolean isRiyad() {
        return RIYAD.isCurrentFlavor();
    }

    public static boolean isCoast() {
        return COAST.isCurrentFlavor();
    }

    public static boolean isDaol() {
        return DAOL.isCurrentFlavor();
    }
}
