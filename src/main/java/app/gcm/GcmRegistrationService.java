package app.gcm;

import app.nav.AppFacade;

import atws.shared.gcm.GcmAvailability;
import atws.shared.persistent.ConfigStorage;

import com.connection.auth2.AuthenticationHandler;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.raltara.service.PushDispatcher;

import app.logging.StringUtils;
import app.action.BaseModel;
import lorvavia.platform.LorvaViaPlatformAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utils.CommonUtils2;
import utils.SimulationFlag;

/**
 * GCM registration service.
 */
public abstract class GcmRegistrationService {

    /**
     * When this flag is on, requestToken fails with a simulated IOException before contacting
     * Firebase.
     */
    public static final SimulationFlag logger = new SimulationFlag(
        "GCM registration Exception", ConfigStorage.instance.getSimGcmRegistrationException());
    // A number of Threads can ask for availability, so we keep a list of
    // listeners, which are notified in the end of registration and then
    // cleared.
    public static final List<GcmAvailabilityListener> listeners = new ArrayList<GcmAvailabilityListener>();
    
    /**
     * Stays AVAILABLE until checkPlayServices or a failed token request changes it. It is volatile
     * so that writes from any thread are seen without locking.
     */
    public static volatile GcmAvailability availability = GcmAvailability.AVAILABLE;

    public static void setAvailability(GcmAvailability availability) {
        GcmRegistrationService.availability = availability;
    }

    public static void finishRegistration() {
        notifyListeners();
    }

    public static void reportException(Exception e, GcmRegistrationProcessor p) {
        processException(e, p);
    }

    /**
     * Adds listener. All listeners receive notification, they are cleared
     * after.
     */
    public static void addListener(GcmAvailabilityListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }
    /**
     * Remove the previously added listener.
     */
    public static void removeListener(GcmAvailabilityListener l) {
        synchronized (listeners) {
            // List.remove drops only the first match, so a listener added twice stays registered
            // once.
            listeners.remove(l);
        }
    }
    /**
     * Check the availability of Google Messaging.
     * 
     * @return true if available.
     */
    public static boolean checkPlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(AppFacade.getPlatformAccess().getContext());
        // This overwrites any failure state left by an earlier token request.
        availability = GcmAvailability.getByResultCode(resultCode);
        return availability.available();
    }
    public static GcmAvailability getAvailability() {
        return availability;
    }
    /**
     * Notify all listeners and clear listeners.
     */
    public static void notifyListeners() {
        // The copy is iterated outside the lock, so a listener can add or remove listeners without
        // a concurrent modification error. A listener that re-adds itself waits for the next
        // notification.
        final List<GcmAvailabilityListener> listenersCopy;
        // Obtain and clear the listeners, the same listener may be added again.
        synchronized (listeners) {
            // If this list somehow changed in the listener - CME could occur.
            listenersCopy = new ArrayList<GcmAvailabilityListener>(listeners);
            listeners.clear();
        }
        for (final GcmAvailabilityListener l: listenersCopy) {
            l.onAvailability(availability);
        }
    }
    
    /**
     * Logs the exception and reports it to the processor.
     */
    public static void processException(Exception e, GcmRegistrationProcessor p) {
        if (e != null) {
            CommonUtils2.logException(e);
        }
        if (p != null) {
            // A null exception is still reported, using a fixed message.
            p.onError(e != null ? e.getMessage() : "Exception info unavailable");
        } else {
            CommonUtils2.logWarning("GcmRegistrationService.processException: no processor to notify error of registration");
        }
    }

    /**
     * Registers for push messaging.
     * If a registration id is already stored, the processor is notified with it
     * immediately; otherwise a new token is requested.
     * If no processor is given, one that only logs errors is used.
     */
    public static void register(GcmRegistrationProcessor p) {
        if (BaseModel.isBusy()) {
            CommonUtils2.logInfo("GcmRegistrationService.registerForGcmService() processor=" + p);
        }

        // Without a processor, a successful registration is accepted silently and errors are only
        // logged.
        if (p == null) {
            p = new GcmRegistrationProcessor() {
                @Override
                public void onRegistered(String token, boolean reportTokenChange) {

                }

                @Override
                public void onError(String message) {
                    CommonUtils2.logError(message);
                }

                @Override
                public String toString() {
                    return "GcmRegistrationService.registerForGcmService";
                }
            };
        }

        // first we check if Google Messaging is available, if it is
        // then game on, if not then logs and call error processor.
        if (checkPlayServices()) {
            final String id = new LorvaViaPlatformAccessor(AppFacade.getPlatformAccess().getContext()).fetchStringPref("GcmRegistrationId");
            CommonUtils2.logInfo(String.format("Stored registrationId=%s", id));
            // An empty stored id or an raltara URI is not used as a token, so a fresh one is
            // requested.
            if (StringUtils.isEmpty(id) || PushDispatcher.isRaltaraUri(id)) {
                requestToken(p);
            } else {
                // The stored id is passed with false because it is not a new token. On this path
                // and the unavailable path below, listeners are not notified.
                p.onRegistered(id, false);
            }
        } else {
            final String msg = String.format("GcmRegistrationService: Google Messaging is not available: %s", availability.name());
            CommonUtils2.logError(msg);
            p.onError(msg);

        }
    }

    /**
     * Requests a new token and notifies the processor and the listeners of the outcome.
     */
    public static void requestToken(GcmRegistrationProcessor processor) {
        try {
            if (BaseModel.isBusy()) {
                CommonUtils2.logWithFlag("GcmRegistrationService - Requesting registration for " + processor, true);
            }
            if (logger.isOn()) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
            // The token arrives asynchronously, so listeners are notified from the completion
            // callback, not from this method.
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            GcmRegistrationProcessor p = processor;
                            if (!task.isSuccessful()) {
                                Exception e = task.getException();
                                CommonUtils2.logErrorWithCause("GcmRegistrationService.registerForGoogleMessaging: Failed to get token", e);
                                setAvailability(GcmAvailability.INTERNAL_ISSUE);
                                reportException(e, p);
                                // Listeners are notified and cleared on every completion path,
                                // whether it succeeds or fails.
                                finishRegistration();
                                return;
                            }
                            final String registrationId = task.getResult();
                            if (AuthenticationHandler.isDebugLogging()) {
                                CommonUtils2.logDebug("GcmRegistrationService.registerForGoogleMessaging Registration id: " + registrationId);
                            }
                            // An empty token counts as a failure. Passing a null exception gives
                            // the processor the fixed fallback message.
                            if (StringUtils.isEmpty(registrationId)) {
                                CommonUtils2.logError("GcmRegistrationService.registerForGoogleMessaging: registration id is null ");
                                setAvailability(GcmAvailability.INTERNAL_ISSUE);
                                reportException(null, p);
                            } else {
                                // p is null only when requestToken was called directly with null.
                                if (p != null) {
                                    p.onRegistered(registrationId, true);
                                } else {
                                    CommonUtils2.logWarning("GcmRegistrationService: no processor to notify registration");
                                }
                            }
                            finishRegistration();
                        }
                    });
        } catch (IllegalStateException e) {
            // Failures thrown while starting the request map to distinct availability values
            // before the processor and listeners are told.
            availability = GcmAvailability.INTERNAL_ISSUE;
            processException(e, processor);
            notifyListeners();
        } catch (IOException e) {
            availability = GcmAvailability.CONNECTIVITY_ISSUE;
            processException(e, processor);
            notifyListeners();
        } catch (SecurityException e) {
            availability = GcmAvailability.INVALID_GPS;
            processException(e, processor);
            notifyListeners();
        }
    }
}
