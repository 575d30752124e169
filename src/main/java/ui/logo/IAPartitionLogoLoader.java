package ui.logo;

import app.image.CachedImageDownloader;
import app.image.ImageCache;
import app.image.ImageLoader;
import images.LogoLoader;

/**
 * Loader exposed through the shared INSTANCE. getLoaderName returns a fixed string.
 */
public final class IAPartitionLogoLoader extends LogoLoader {

    public static final IAPartitionLogoLoader INSTANCE = new IAPartitionLogoLoader();

    /** The cache of the advisors' logos; their addresses come whole with the manager info. */
    public static final ImageCache imageLoader = new ImageCache() {
        @Override
        public void initialize() {
            keyPrefix = "";
        }

        @Override
        public CachedImageDownloader getDownloader() {
            return ImageLoader.getInstance();
        }

        @Override
        public String getCacheDirName() {
            return "IAPartitionLogoLoader";
        }
    };

    @Override
    public String getLoaderName() {
        return "IAPartitionLogoLoader";
    }

}
