package app.nav;

/**
 * The launcher of screens that the platform hands out: it opens a screen over the current one,
 * collapsing the screens above an instance already open.
 */
public interface PageOpener extends ActivityLauncher {
}
