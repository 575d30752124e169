package app.nav;

/**
 * Opens the login screen.
 */
public interface LoginNavigation {
  void openLoginScreen();
}
