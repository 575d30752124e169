/*
 * Callbacks a video fragment uses to resize its host or enter picture-in-picture.
 */
package atws.activity.video;

public interface VideoHost {
    void toggleWebAppSize(boolean webAppFullScreen, String title);
    void enterPictureInPicture();
}
