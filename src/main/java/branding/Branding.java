package branding;

/**
 * The company and platform names the login brands the app with (white-label sessions).
 */
public abstract class Branding {

    public static volatile String companyName;
    public static volatile String platformName;

    public static void setCompanyName(String company, String platform) {
        companyName = company;
        platformName = platform;
    }

    public static String getCompanyName() {
        return companyName;
    }

    public static String getPlatformName() {
        return platformName;
    }
}
