package app.lifecycle;

import android.util.Log;

import com.google.firebase.FirebaseAppLifecycleListener;
import com.google.firebase.FirebaseOptions;

/**
 * The Firebase app lifecycle listener of the app: a deleted Firebase app is only logged.
 */
public final class AppLifecycleListener implements FirebaseAppLifecycleListener {
    @Override
    public void onDeleted(String firebaseAppName, FirebaseOptions options) {
        Log.i("aTws", "AppLifecycleListener: Firebase app deleted: " + firebaseAppName);
    }
}
