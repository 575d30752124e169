/*
 * Runs an Android service whose only job is to stay in the foreground with a quiet, ongoing
 * notification. Callers use startIfNeeded and stopIfNeeded, which send START or STOP intents;
 * onStartCommand then enters or leaves the foreground state. One shared lock and the companion
 * flags coordinate these calls with the service's own lifecycle: starting covers the span from
 * sending START until onCreate, running the span from onCreate to onDestroy, and stopping a STOP
 * sent to a running service. foregroundActive records whether this instance shows the
 * notification.
 */
package atws.shared.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.buildinfo.AppBuildConfig
import localization.Localizer
import app.resources.ResourceIds
import resources.StringId
import resources.StringResources
import utils.PrefixedLogger2
import java.util.concurrent.atomic.AtomicBoolean

class TwsKeepForegroundService : Service() {
    override fun onBind(intent: Intent): IBinder? = null

    private val foregroundActive = AtomicBoolean(false)

    /**
     * The instance flag is cleared before stopSelf, so no later call treats the foreground as
     * still active.
     */
    private fun fallBackStopSelf() {
        foregroundActive.set(false)
        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        // Moving from starting to running under the lock keeps startIfNeeded from sending a second
        // START until onDestroy clears running.
        synchronized(lock) {
            LOG.log(".onCreate()")
            createNotificationChannel()
            running.set(true)
            starting = false
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        LOG.log(".onStartCommand() - Action: $action")
        // A null or unknown action is treated as START, so a service started by any intent still
        // enters the foreground.
        when (action) {
            AN_START -> {
                startForegroundSafely()
            }
            AN_STOP -> {
                stopForegroundSafely()
            }
            else -> {
                LOG.log(".onStartCommand() - Unknown action: $action")
                startForegroundSafely()
            }
        }
        // If the system kills the process, the service is not recreated until a new intent
        // arrives.
        return START_NOT_STICKY
    }

    private fun startForegroundSafely() {
        synchronized(lock) {
            // A pending STOP blocks entering the foreground; a failed startForeground stops the
            // service rather than leaving it running in the background.
            if (!foregroundActive.get() && !stopping) {
                LOG.log(".startForegroundService()")
                try {
                    startForeground(NOTIFICATION_ID, buildNotification())
                    foregroundActive.set(true)
                } catch (e: Exception) {
                    LOG.log(".startForegroundService() - Error: ${e.message}")
                    fallBackStopSelf()
                }
            } else if (LOG.isDebug())
                LOG.log(".startForegroundService() - Already started or stopping")
        }
    }

    private fun stopForegroundSafely() {
        synchronized(lock) {
            // Only an instance in the foreground stops itself here; otherwise nothing changes.
            if (foregroundActive.get()) {
                LOG.log(".stopForegroundService()")
                try {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    // The notification is removed first, and the service then stops whether or not
                    // the removal threw.
                    fallBackStopSelf()
                } catch (e: Exception) {
                    LOG.log(".stopForegroundService() - Error: ${e.message}")
                    fallBackStopSelf()
                }
            } else if (LOG.isDebug())
                LOG.log(".stopForegroundService() - Service already stopped")
        }
    }

    /**
     * The platform calls onTimeout when a foreground service uses up its allowed time; the service
     * then leaves the foreground and stops.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
        LOG.log(".onTimeout() - timeout occurred, stoping the service")
        stopForegroundSafely()
    }

    private fun createNotificationChannel() {
        // The channel is named after the client version and set to low importance with no badge,
        // lights or vibration, matching the low-priority notification.
        val channel = NotificationChannel(CHANNEL_ID, AppBuildConfig.getClientVersion(), NotificationManager.IMPORTANCE_LOW).apply {
            description = StringResources.getString(StringId.keepForegroundChannelDescription, "\${mobileTws}")
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(Localizer.localize("\${mobileTws}"))
            .setContentText(StringResources.getString(StringId.keepForegroundText))
            .setSmallIcon(ResourceIds.notificationIcon)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        // Every flag is reset here, so a later startIfNeeded can launch a fresh instance.
        synchronized(lock) {
            LOG.log(".onDestroy()")
            running.set(false)
            stopping = false
            foregroundActive.set(false)

            try {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } catch (e: Exception) {
                LOG.log(".onDestroy() - Error stopping foreground: ${e.message}")
            }
        }
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Removing the app's task also ends the foreground state and the service.
        super.onTaskRemoved(rootIntent)
        try {
            stopForegroundSafely()
        } catch (e: Exception) {
            LOG.log(".onTaskRemoved() - Error: ${e.message}")
        }
        if (LOG.isDebug()) LOG.log(".onTaskRemoved()")
    }

    companion object {
        private val LOG = PrefixedLogger2("TwsKeepForegroundService")
        private const val CHANNEL_ID = "tws_keep_foreground"
        private const val NOTIFICATION_ID = -1951938915
        private const val AN_START = "TwsKeepForegroundService.START"
        private const val AN_STOP = "TwsKeepForegroundService.STOP"

        private val running = AtomicBoolean()
        private val lock = Any()
        @Volatile
        private var starting = false
        @Volatile
        private var stopping = false

        @JvmStatic
        fun stopIfNeeded(context: Context?) {
            // A null context does nothing.
            context ?: return
            synchronized(lock) {
                // Sends STOP to a running or starting instance, and to a running one only once. The
                // stopping flag stays set until onDestroy, or until sending fails. Before onCreate it
                // stays clear, so the queued START still enters the foreground before STOP ends it.
                if ((running.get() || starting) && !stopping) {
                    stopping = running.get()
                    try {
                        Intent(context, TwsKeepForegroundService::class.java).apply {
                            action = AN_STOP
                        }.also {
                            context.startService(it)
                        }
                    } catch (e: Throwable) {
                        LOG.log(".stopIfNeeded() - Error: ${e.message}")
                        stopping = false
                    }
                }
            }
        }

        @JvmStatic
        fun startIfNeeded(context: Context) {
            synchronized(lock) {
                // At most one START is in flight at a time; if sending fails, starting is cleared
                // so a later call can try again.
                if (!running.get() && !starting) {
                    starting = true
                    try {
                        Intent(context, TwsKeepForegroundService::class.java).apply {
                            action = AN_START
                        }.also {
                            // A service started with startForegroundService must call
                            // startForeground soon after it starts, which onStartCommand does for
                            // START.
                            context.startForegroundService(it)
                        }
                    } catch (e: Throwable) {
                        LOG.log(".startIfNeeded() - Error: ${e.message}")
                        starting = false
                    }
                } else
                    LOG.log(".startIfNeeded() - Service already running or starting")
            }
        }
    }
}
