package net.talsano.feature.planner

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.RouteSegment
import net.talsano.core.model.RouteStep
import net.talsano.core.model.RouteSummary
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private var clock = 1_700_000_000_000L
    // An L: four legs east, then three north (about 75 m and 111 m each).
    private val geometry = (0..4).map { GeoPoint(48.0, 7.8 + it * 0.001) } + (1..3).map { GeoPoint(48.0 + it * 0.001, 7.804) }

    @Before fun fresh() {
        NavigationRecordingRepository.clear(context)
        NavigationGuidanceSession.clear(context)
    }

    private fun fix(lat: Double, lng: Double, accuracy: Float = 5f, speed: Float? = null) = Location(LocationManager.GPS_PROVIDER).apply {
        clock += 5_000
        latitude = lat
        longitude = lng
        this.accuracy = accuracy
        speed?.let { this.speed = it }
        time = clock
        elapsedRealtimeNanos = clock * 1_000_000
    }

    private fun route(id: String, segments: List<RouteSegment> = emptyList()) =
        PlannedRoute(id, "Tour $id", "cycling-regular", "balanced", "recommended", geometry, emptyList(), RouteSummary(), segments, emptyList())

    // Worse than 55 m accuracy, a jump over 500 m and standing jitter are dropped; the kept step counts from
    // the last kept fix; after a pause, or a gap over 180 s, the next fix starts a segment whose gap counts nowhere.
    @Test fun repositoryFiltersFixes() {
        val repository = NavigationRecordingRepository
        repository.start(context, null, null)
        repository.append(context, fix(48.0, 7.85))
        repository.append(context, fix(48.0, 7.8503, accuracy = 60f))
        repository.append(context, fix(48.01, 7.85))
        repository.append(context, fix(48.0, 7.850015))
        repository.append(context, fix(48.0, 7.8503))
        repository.pause(context)
        repository.append(context, fix(48.0, 7.86))
        repository.resume(context)
        repository.append(context, fix(48.0, 7.86))
        clock += 200_000
        repository.append(context, fix(48.0, 7.87))
        repository.append(context, fix(48.0, 7.8703))
        val state = repository.state.value
        assertEquals(listOf(true, false, true, true, false), state.points.map { it.segmentStart })
        assertEquals(44.6, state.distanceMeters, 0.4)
        assertEquals(25, state.movingDurationSec)
    }

    // Steps from geometry alone: depart, a left turn at the corner, arrival; a route's own steps win, with
    // the fallback text for a blank instruction and indices clamped; the upcoming maneuver is measured
    // from the position matched onto the route.
    @Test fun guidanceStepsAndManeuverDistance() {
        val generated = generateGuidanceSteps(geometry)
        assertEquals(listOf(11, 0, 10), generated.map { it.type })
        assertEquals(listOf(0, 4, 7), generated.map { it.startIndex })
        val own = route("a", listOf(RouteSegment(steps = listOf(RouteStep(type = 11, instruction = "Los", way_points = listOf(0, 4)), RouteStep(type = 1, way_points = listOf(4, 99))))))
        val built = buildGuidanceSteps(own)
        assertEquals(listOf("Los", "Rechts abbiegen"), built.map { it.instruction })
        assertEquals(7, built[1].endIndex)

        val cumulative = routeCumulativeDistances(geometry)
        val match = matchPointToRoute(geometry, cumulative, GeoPoint(48.0001, 7.801))!!
        assertEquals(11.1, match.distanceToRouteMeters, 0.3)
        val next = upcomingManeuver(generated, cumulative, match.progressMeters)!!
        assertEquals("Links abbiegen", next.indexedStep.step.instruction)
        assertEquals(cumulative[4] - cumulative[1], next.distanceMeters, 1.0)
    }

    // Saving the same route again keeps its progress and last fix; another route starts from zero. The
    // recovered guidance route falls back to the geometry's length and steps.
    @Test fun sessionRecoversProgressOfSameRouteOnly() {
        NavigationGuidanceSession.save(context, route("a"))
        NavigationGuidanceSession.updateProgress(context, 250.0, true, fix(48.0, 7.803))
        NavigationGuidanceSession.save(context, route("a"))
        val recovered = NavigationGuidanceSession.loadRecovery(context)!!
        assertEquals(250.0, recovered.progressMeters, 0.0)
        assertEquals(GeoPoint(48.0, 7.803), recovered.lastLocation)
        val guidance = NavigationGuidanceSession.load(context)!!
        assertEquals(routeCumulativeDistances(geometry).last(), guidance.distanceMeters, 0.0)
        assertEquals(3, guidance.steps.size)

        NavigationGuidanceSession.save(context, route("b"))
        val other = NavigationGuidanceSession.loadRecovery(context)!!
        assertEquals(0.0, other.progressMeters, 0.0)
        assertNull(other.lastLocation)
    }

    // The navigation map's automatic theme: in Freiburg on midsummer the sun sets at about 19:36 UTC.
    @Test fun sunBelowHorizonAroundSunset() {
        val freiburg = GeoPoint(47.995, 7.85)
        assertFalse(sunBelowHorizon(freiburg, Instant.parse("2025-06-21T19:20:00Z").toEpochMilli()))
        assertTrue(sunBelowHorizon(freiburg, Instant.parse("2025-06-21T19:55:00Z").toEpochMilli()))
    }

    // The service starts precise, drops to the cruise profile at moderate speed, goes back to precise when
    // fast, and stops listening when the recording ends.
    @Test fun serviceAdaptsLocationProfile() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(context.getSystemService(LocationManager::class.java))
        fun interval() = manager.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis
        fun feed(location: Location) {
            manager.simulateLocation(location)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val service = Robolectric.buildService(NavigationRecordingService::class.java, Intent().setAction(NavigationRecordingService.ACTION_START))
            .create().startCommand(0, 1)
        assertEquals(900L, interval())
        feed(fix(48.0, 7.85, speed = 3f))
        assertEquals(2_000L, interval())
        feed(fix(48.0, 7.8503, speed = 6f))
        assertEquals(900L, interval())
        service.withIntent(Intent().setAction(NavigationRecordingService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(manager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        assertEquals(RecordingPhase.COMPLETED, NavigationRecordingRepository.state.value.phase)
    }
}
