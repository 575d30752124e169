/*
 * Takes a Runnable to post; each implementation decides where and when it runs.
 */
package atws.activity.main;

public interface UiPoster {
    void post2(Runnable runnable);
}
