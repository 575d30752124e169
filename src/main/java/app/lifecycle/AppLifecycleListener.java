package app.lifecycle;

import com.google.firebase.FirebaseAppLifecycleListener;

/**
 * Adds no members of its own to the Firebase app lifecycle listener contract.
 */
public final class AppLifecycleListener implements FirebaseAppLifecycleListener {
}
