/*
 * Supplies one lazily created, shared ImageLoader that decodes cached images and uses a
 * DefaultDownloadAgent.
 */
package app.image;

import ixrivik.DefaultDownloadAgent;

public class ImageLoader extends BitmapDecodingDownloader {
    public static ImageLoader instance;
    public ImageLoader() {
        super("ImageLoader", new DefaultDownloadAgent());
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }
}
