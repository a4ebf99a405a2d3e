/*
 * Runs a foreground location-recording service that is driven by start, pause, resume and stop
 * intent actions. It passes each received fix to NavigationRecordingRepository and reads the
 * repository's state back for the ongoing notification. Fixes come from the fused provider on the
 * main looper, and each one also feeds adaptLocationProfile. That method judges movement against a
 * stored anchor and, when the wanted profile changes, posts applyLocationProfile to register again
 * with ACTIVE, CRUISE or ECO settings. requestUpdates resets the movement state and forces ACTIVE,
 * while removeUpdates drops queued switches and unregisters, so the two pair around every pause
 * and stop. The notification's actions send these same intents back to this service.
 */
package net.talsano.feature.planner

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import net.talsano.core.ui.AppI18n
import net.talsano.core.ui.tr
import kotlin.math.roundToInt

class NavigationRecordingService : Service() {
    /**
     * Lazy, so the provider client is created on first use, after the service has its context
     * attached.
     */
    private val fusedLocation by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Handler on the main looper; profile switches are posted here so they run after the current
     * location callback has returned.
     */
    private val locationHandler by lazy { Handler(mainLooper) }
    /**
     * Profile currently registered, or null when none is, which makes the next comparison in
     * adaptLocationProfile differ.
     */
    private var recordingLocationMode: RecordingLocationMode? = null
    /**
     * Last position that counted as real movement; the distance and fallback speed of new fixes
     * are measured from it.
     */
    private var movementAnchor: Location? = null
    /**
     * Wall-clock time of the last fix judged as moving; the ECO decision measures stillness from
     * here.
     */
    private var lastMeaningfulMovementAtEpochMs = 0L
    /**
     * True only after requestLocationUpdates returned without throwing; it lets
     * applyLocationProfile retry when the mode is unchanged but registration failed.
     */
    private var locationUpdatesRequested = false

    private val callback =
        object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Every fix of a batch is appended in order before the profile is adapted, and the
                // notification is refreshed once per batch rather than once per fix.
                result.locations.forEach { location ->
                    NavigationRecordingRepository.append(applicationContext, location)
                    adaptLocationProfile(location)
                }
                updateNotification()
            }
        }

    override fun onCreate() {
        super.onCreate()
        NavigationRecordingRepository.initialize(applicationContext)
        createChannel()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A null intent, as after a sticky restart by the system, falls into the else branch.
        when (intent?.action) {
            ACTION_START -> {
                NavigationRecordingRepository.start(
                    applicationContext,
                    intent.getStringExtra(EXTRA_ROUTE_LABEL),
                    intent.getStringExtra(EXTRA_ROUTE_PROFILE),
                    navigationRide = intent.getBooleanExtra(EXTRA_NAVIGATION_RIDE, false),
                )
                startForegroundNow()
                requestUpdates()
            }

            ACTION_PAUSE -> {
                NavigationRecordingRepository.pause(applicationContext)
                // Updates stop while paused but the service stays in the foreground, so the
                // notification can still offer resume.
                removeUpdates()
                updateNotification()
            }

            ACTION_RESUME -> {
                NavigationRecordingRepository.resume(applicationContext)
                startForegroundNow()
                requestUpdates()
            }

            ACTION_STOP -> {
                // Updates are removed before completing, so no further fix is appended to a
                // finished recording.
                removeUpdates()
                NavigationRecordingRepository.complete(applicationContext)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }

            else -> {
                // Restores from the repository's phase: a recording resumes updates, a paused one
                // only shows the notification, and any other phase ends the service.
                val phase = NavigationRecordingRepository.state.value.phase
                if (phase == RecordingPhase.RECORDING || phase == RecordingPhase.PAUSED) {
                    startForegroundNow()
                    if (phase == RecordingPhase.RECORDING) requestUpdates()
                } else {
                    stopSelf()
                }
            }
        }

        // Sticky, so the system may restart the service after killing it, and the else branch
        // above picks the recording up again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Unregisters and drops queued profile switches so no fix reaches the repository after
        // destruction.
        removeUpdates()
        super.onDestroy()
    }

    private fun requestUpdates() {
        // Clearing the mode and anchor makes the next fix start a fresh anchor, and resetting the
        // movement time means ECO waits for 45 s of stillness after each start or resume.
        recordingLocationMode = null
        locationUpdatesRequested = false
        movementAnchor = null
        lastMeaningfulMovementAtEpochMs = System.currentTimeMillis()
        // Forced, so the ACTIVE request is registered whatever state is left over.
        applyLocationProfile(RecordingLocationMode.ACTIVE, force = true)
    }

    // Picks a cheaper or more precise location profile depending on recent movement and speed.
    private fun adaptLocationProfile(location: Location) {
        val nowMs = System.currentTimeMillis()
        val anchor = movementAnchor
        // Without an anchor the first fix always counts as moved.
        val movedEnough =
            anchor == null ||
                anchor.distanceTo(location) >= RECORDING_MOVEMENT_ANCHOR_M
        // Uses the reported speed when present, else the average speed since the anchor; for
        // example, 3 m covered in 10 s gives 0.3 m/s.
        val speedMps =
            if (location.hasSpeed()) {
                location.speed.toDouble().coerceAtLeast(0.0)
            } else if (anchor != null) {
                val elapsedSeconds =
                    (location.time - anchor.time)
                        .coerceAtLeast(1L)
                        .toDouble() / 1000.0
                anchor.distanceTo(location).toDouble() / elapsedSeconds
            } else {
                0.0
            }
        // Moving means 4 m or more from the anchor or at least 0.8 m/s; 3 m in 10 s (0.3 m/s) is
        // neither, so the anchor and the movement time stay put.
        val moving =
            movedEnough ||
                speedMps >= RECORDING_MOVING_SPEED_MPS

        if (anchor == null || moving) {
            // Stores a copy, so later changes to the delivered object do not shift the anchor.
            movementAnchor = Location(location)
            lastMeaningfulMovementAtEpochMs = nowMs
        }

        // Clamped at zero in case the wall clock moved backwards.
        val stationarySinceMs = (nowMs - lastMeaningfulMovementAtEpochMs).coerceAtLeast(0L)
        // ECO needs 45 s of stillness and a slow speed; otherwise 5.5 m/s or more picks ACTIVE and
        // anything lower picks CRUISE, so a fix at 6 m/s gives ACTIVE and one at 2 m/s gives
        // CRUISE.
        val nextMode =
            when {
                stationarySinceMs >= RECORDING_ECO_AFTER_STILL_MS &&
                    speedMps < RECORDING_MOVING_SPEED_MPS -> RecordingLocationMode.ECO

                speedMps >= RECORDING_FAST_SPEED_MPS -> RecordingLocationMode.ACTIVE
                else -> RecordingLocationMode.CRUISE
            }

        if (nextMode != recordingLocationMode) {
            // Posted rather than called, so the callback is not removed and registered again while
            // it is still delivering; not forced, so a repeated switch to the same mode returns
            // early.
            locationHandler.post { applyLocationProfile(nextMode, force = false) }
        }
    }

    private fun applyLocationProfile(
        mode: RecordingLocationMode,
        force: Boolean,
    ) {
        // A call that is not forced does nothing only when the same mode is already registered
        // successfully.
        if (!force &&
            recordingLocationMode == mode &&
            locationUpdatesRequested
        ) {
            return
        }

        val hasFine =
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse =
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

        // Without either permission the method returns before the mode or registration is touched,
        // so nothing is requested.
        if (!hasFine && !hasCoarse) return

        // Each step down lengthens the interval, the minimum interval, the distance filter and the
        // batching delay; ECO also drops to balanced power priority.
        val request =
            when (mode) {
                RecordingLocationMode.ACTIVE ->
                    LocationRequest
                        .Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000L)
                        .setMinUpdateIntervalMillis(900L)
                        .setMinUpdateDistanceMeters(1f)
                        .setMaxUpdateDelayMillis(3_000L)
                        .build()

                RecordingLocationMode.CRUISE ->
                    LocationRequest
                        .Builder(Priority.PRIORITY_HIGH_ACCURACY, 4_000L)
                        .setMinUpdateIntervalMillis(2_000L)
                        .setMinUpdateDistanceMeters(2f)
                        .setMaxUpdateDelayMillis(6_000L)
                        .build()

                RecordingLocationMode.ECO ->
                    LocationRequest
                        .Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 8_000L)
                        .setMinUpdateIntervalMillis(4_000L)
                        .setMinUpdateDistanceMeters(3f)
                        .setMaxUpdateDelayMillis(12_000L)
                        .build()
            }

        // The mode is recorded before registering, so a failed request leaves
        // locationUpdatesRequested false and a later call with the same mode tries again.
        recordingLocationMode = mode
        // The old registration is removed first so the callback is not registered twice.
        runCatching { fusedLocation.removeLocationUpdates(callback) }
        runCatching {
            fusedLocation.requestLocationUpdates(request, callback, mainLooper)
            locationUpdatesRequested = true
        }.onFailure {
            locationUpdatesRequested = false
        }
    }

    private fun removeUpdates() {
        // A profile switch still queued on the handler would register the updates again.
        locationHandler.removeCallbacksAndMessages(null)
        // Both fields are reset so the next applyLocationProfile cannot take its early return.
        locationUpdatesRequested = false
        recordingLocationMode = null
        runCatching { fusedLocation.removeLocationUpdates(callback) }
    }

    private fun startForegroundNow() {
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q a foreground service declares its type, and location matches the
                // work done here.
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                0
            },
        )
    }

    private fun updateNotification() {
        // Posts under the same ID, so the existing notification is replaced rather than a new one
        // added.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        val state = NavigationRecordingRepository.state.value
        // Can be null, in which case the notification has no tap action.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingOpen =
            launchIntent?.let {
                PendingIntent.getActivity(
                    this,
                    1,
                    it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }

        // The title and first action follow the phase, so the notification is rebuilt after every
        // pause or resume.
        val title = if (state.phase == RecordingPhase.PAUSED) {
            tr("Aufzeichnung pausiert")
        } else {
            tr("Tour wird aufgezeichnet")
        }
        // Alerts only once, so the updates after each batch replace the content silently.
        val builder =
            NotificationCompat
                .Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(title)
                .setContentText("${formatDistance(state.distanceMeters)} · ${formatDuration(state.totalDurationSec())}")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingOpen)

        if (state.phase == RecordingPhase.PAUSED) {
            // Each action uses its own request code, so the three pending intents stay separate.
            builder.addAction(0, tr("Fortsetzen"), servicePendingIntent(ACTION_RESUME, 11))
        } else {
            builder.addAction(0, tr("Pause"), servicePendingIntent(ACTION_PAUSE, 12))
        }
        builder.addAction(0, tr("Beenden"), servicePendingIntent(ACTION_STOP, 13))
        return builder.build()
    }

    private fun servicePendingIntent(
        action: String,
        requestCode: Int,
    ): PendingIntent =
        PendingIntent.getService(
            this,
            requestCode,
            Intent(this, NavigationRecordingService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun createChannel() {
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                tr("Tour-Aufzeichnung"),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = tr("Zeigt den Status einer laufenden Streckenaufzeichnung.")
                setShowBadge(false)
            }
        // Called from onCreate, so the channel exists before any notification on CHANNEL_ID is
        // posted; low importance keeps it quiet.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Below 1000 m it shows whole meters, otherwise one decimal in the app locale: 850.4 gives
     * "850 m" and 1234.5 gives "1.2 km" or "1,2 km".
     */
    private fun formatDistance(meters: Double): String =
        if (meters < 1_000.0) "${meters.roundToInt()} m" else String.format(AppI18n.locale(), "%.1f km", meters / 1_000.0)

    /**
     * Hours appear only when nonzero: 3725 s gives 1:02:05 and 125 s gives 02:05.
     */
    private fun formatDuration(seconds: Int): String {
        val h = seconds / 3_600
        val m = (seconds % 3_600) / 60
        val s = seconds % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }

    companion object {
        private const val CHANNEL_ID = "talsano_navigation_recording"
        private const val NOTIFICATION_ID = 2088
        /**
         * Movement thresholds: 4 m from the anchor, 0.8 m/s (about 2.9 km/h) as moving, 5.5 m/s
         * (about 19.8 km/h) as fast, and 45 s of stillness before ECO.
         */
        private const val RECORDING_MOVEMENT_ANCHOR_M = 4.0
        private const val RECORDING_MOVING_SPEED_MPS = 0.8
        private const val RECORDING_FAST_SPEED_MPS = 5.5
        private const val RECORDING_ECO_AFTER_STILL_MS = 45_000L

        /**
         * Public, so callers and the notification's pending intents address the same actions and
         * extras.
         */
        const val ACTION_START = "net.talsano.action.RECORDING_START"
        const val ACTION_PAUSE = "net.talsano.action.RECORDING_PAUSE"
        const val ACTION_RESUME = "net.talsano.action.RECORDING_RESUME"
        const val ACTION_STOP = "net.talsano.action.RECORDING_STOP"
        const val EXTRA_ROUTE_LABEL = "route_label"
        const val EXTRA_ROUTE_PROFILE = "route_profile"
        const val EXTRA_NAVIGATION_RIDE = "navigation_ride"
    }
}

/**
 * True only for finite coordinates with latitude within ±90 and longitude within ±180, so NaN and
 * infinities fail.
 */
internal fun RecordedTrackPoint.hasValidServerCoordinate(): Boolean = lat.isFinite() &&
    lng.isFinite() &&
    lat in -90.0..90.0 &&
    lng in -180.0..180.0
