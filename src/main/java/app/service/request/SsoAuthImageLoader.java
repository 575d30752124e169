/*
 * Creates the loader on the first getInstance call and returns the same one after that; downloads
 * go through an SsoAuthDownloadAgent.
 */
package app.service.request;

import app.image.BitmapDecodingDownloader;

import ixrivik.SsoAuthDownloadAgent;

/**
 * Lazily created image loader for images behind SSO authentication.
 */
public class SsoAuthImageLoader extends BitmapDecodingDownloader {

    public static SsoAuthImageLoader instance;

    public SsoAuthImageLoader() {
        super("SSOAuthImageLoader", new SsoAuthDownloadAgent());
    }

    public static SsoAuthImageLoader getInstance() {
        if (instance == null) {
            instance = new SsoAuthImageLoader();
        }
        return instance;
    }
}
