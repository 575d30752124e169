package images;

import android.graphics.Bitmap;

/**
 * A named loader that keeps the last logo it was given.
 */
public abstract class LogoLoader {

    public Bitmap logo;

    public abstract String getLoaderName();

    public void applyLogo(Bitmap logo) {
        this.logo = logo;
    }
}
