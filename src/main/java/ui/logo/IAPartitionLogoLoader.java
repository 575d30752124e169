package ui.logo;

import app.image.CachedImageDownloader;
import app.image.ImageCache;
import app.image.ImageLoader;
import images.LogoLoader;
import ixrivik.BaseRemoteFileDownloader;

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

    /** Told when a logo download finishes. */
    public void addListener(BaseRemoteFileDownloader.DownloadListener2 listener) {
        imageLoader.addListener(listener);
    }

    public void removeListener(BaseRemoteFileDownloader.DownloadListener2 listener) {
        imageLoader.removeListener(listener);
    }

    /** Loads the logo for the requester of that id, who gets the bitmap through the callback. */
    public void loadLogo(String logoId, int requestId, ImageCache.ImageCallback callback) {
        imageLoader.loadImage(logoId, requestId, callback);
    }

    @Override
    public String getLoaderName() {
        return "IAPartitionLogoLoader";
    }

}
