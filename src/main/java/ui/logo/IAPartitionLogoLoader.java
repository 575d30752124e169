package ui.logo;

import images.LogoLoader;

/**
 * Loader exposed through the shared INSTANCE. getLoaderName returns a fixed string.
 */
public final class IAPartitionLogoLoader extends LogoLoader {

    public static final IAPartitionLogoLoader INSTANCE = new IAPartitionLogoLoader();

    @Override
    public String getLoaderName() {
        return "IAPartitionLogoLoader";
    }

}
