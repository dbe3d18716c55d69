/*
 * Runs LocationForegroundService under Robolectric against a real HTTP server on the loopback
 * address, whose handler records every request into a queue that the tests read. Each test starts
 * the service through start() with worker id 17, token "secret" and the server's base URL. It then
 * feeds GPS fixes through the shadow LocationManager with fix(), and checks either the captured
 * requests via next() or the persisted backlog in the "ruta_clara_tracking" preferences via
 * queued(). The shared status field sets every reply, so a test can make delivery fail. Every
 * controller passes through track() so that tearDown destroys it before the server stops.
 */
package cl.daltato.worker;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.BatteryManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationForegroundServiceTest {
    /** Each request that reached the server: path, Authorization header, body. */
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();

    /**
     * Holds every controller made by start() or track(), including ones a test already destroyed,
     * so that tearDown can destroy them all and no service outlives its test.
     */
    private final List<ServiceController<LocationForegroundService>> services = new ArrayList<>();

    /**
     * Read on the HttpServer's handler thread but written on the test thread, hence volatile. 204
     * counts as delivered, and tests set 300 or 500 to keep payloads undelivered.
     */
    private volatile int status = 204;

    private HttpServer server;

    private Application app;

    private LocationManager locationManager;

    /**
     * Fake elapsed-realtime clock for simulated fixes. It is 0 in each test, since JUnit makes a
     * new instance per test, and fix() adds 10 s to it per fix.
     */
    private long elapsedNanos;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which apiBase() reads back, so parallel runs
        // never fight over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Records only the path, without any query, plus the first Authorization header and
            // the full body, read before any reply is sent.
            requests.add(new String[] {
                exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Authorization"), body
            });
            // Length -1 sends no response body. The status is read per request, so changing the
            // field mid-test affects only later requests.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Only fine location is granted by default, and the self-stop test revokes it.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
    }

    @After
    public void tearDown() {
        // Destroys services before the server stops, so no service keeps posting to a closed port
        // during teardown.
        for (ServiceController<LocationForegroundService> service : services) {
            service.destroy();
        }
        server.stop(0);
    }

    @Test
    public void startStoresCredentialsShowsNotificationAndRequestsBothProviders() {
        // Enables the network provider so that a location request for it exists to be checked
        // below, next to the GPS one.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationForegroundService service = start().get();

        assertEquals("cl.daltato.worker.security", app.getPackageName());
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, LocationForegroundService.class), 0));
        assertEquals("17", prefs().getString("worker_id", null));
        assertEquals(apiBase(), prefs().getString("api_base", null));
        assertEquals("secret", prefs().getString("token", null));
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("ruta_clara_location", notification.getChannelId());
        assertEquals("RutaPro", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Index 0 is the first request made for each provider. GPS is expected at 3000 ms and 3 m,
        // network at 5000 ms and 5 m.
        LocationRequest gps = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
        assertEquals(3000, gps.getIntervalMillis());
        assertEquals(3f, gps.getMinUpdateDistanceMeters(), 0f);
        LocationRequest network = shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0);
        assertEquals(5000, network.getIntervalMillis());
        assertEquals(5f, network.getMinUpdateDistanceMeters(), 0f);
    }

    @Test
    public void reportPostsEachFixAsJsonWithBearerToken() throws Exception {
        // Level 37 on a scale of 50 is 37 * 100 / 50 = 74 percent, the value expected in
        // "battery".
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 37)
            .putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        // Sent as sticky before the service starts, so the battery state is already held when the
        // first payload is built.
        app.sendStickyBroadcast(battery);
        start();

        fix(-33.4489, -70.6693);

        String[] request = next();
        assertEquals("/api/workers/17/location", request[0]);
        assertEquals("Bearer secret", request[1]);
        JSONObject payload = new JSONObject(request[2]);
        assertFalse(payload.getString("eventId").isEmpty());
        assertEquals(-33.4489, payload.getDouble("lat"), 1e-9);
        assertEquals(-70.6693, payload.getDouble("lng"), 1e-9);
        // Accuracy 5 comes from fix(). Speed is 0 because fix() never sets a speed.
        assertEquals(5, payload.getDouble("accuracy"), 1e-9);
        assertEquals(0, payload.getDouble("speed"), 1e-9);
        assertEquals(74, payload.getInt("battery"));
        assertTrue(payload.getBoolean("charging"));
        assertFalse(payload.getString("connection").isEmpty());
        // Expects a UTC timestamp with exactly three millisecond digits and a trailing Z.
        assertTrue(payload.getString("at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    public void heartbeatResendsTheLastFixEveryTenSeconds() throws Exception {
        start();
        fix(-33.4489, -70.6693);
        JSONObject first = new JSONObject(next()[2]);

        // Advances only the main looper by 10 s with no new fix. One resend of the last fix must
        // follow, with the same coordinates but a fresh eventId.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        JSONObject second = new JSONObject(next()[2]);
        assertEquals(-33.4489, second.getDouble("lat"), 1e-9);
        assertNotEquals(first.getString("eventId"), second.getString("eventId"));
    }

    @Test
    public void undeliveredPayloadsWaitBehindTheBacklogAndAreSentInOrderOnTheNextStart() throws Exception {
        // Only a 2xx status counts as delivered.
        status = 300;
        ServiceController<LocationForegroundService> first = start();
        fix(-33.1, -70.1);
        fix(-33.2, -70.2);
        // The failed posts reach preferences asynchronously, so this polls until both fixes are
        // stored.
        await(() -> queued().length() == 2);
        // The second fix is not posted on its own while the first cannot be delivered.
        assertEquals(-33.1, nextLat(), 1e-9);
        // Two requests arrive, both for -33.1, and both payloads stay in the stored queue.
        assertEquals(-33.1, nextLat(), 1e-9);
        first.destroy();

        // A fresh instance with 204 replies must flush the stored backlog first and in order
        // (-33.1, then -33.2) before the new fix -33.3.
        status = 204;
        start();
        fix(-33.3, -70.3);

        assertEquals(-33.1, nextLat(), 1e-9);
        assertEquals(-33.2, nextLat(), 1e-9);
        assertEquals(-33.3, nextLat(), 1e-9);
    }

    @Test
    public void stopForgetsCredentialsAndUpdatesButKeepsTheQueue() throws Exception {
        status = 500;
        ServiceController<LocationForegroundService> controller = start();
        fix(-33.4489, -70.6693);
        await(() -> queued().length() == 1);

        // startId 2 delivers the stop as a second command to the same running instance.
        controller.withIntent(stopIntent()).startCommand(0, 2);

        assertFalse(prefs().contains("worker_id"));
        assertFalse(prefs().contains("api_base"));
        assertFalse(prefs().contains("token"));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        assertEquals(1, queued().length());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // A stop that reaches a service which is not tracking keeps the stored queue too.
        controller.destroy();
        // A brand-new instance whose only command is a stop, and which never started tracking.
        track(Robolectric.buildService(LocationForegroundService.class, stopIntent()).create().startCommand(0, 1));
        assertEquals(1, queued().length());
    }

    @Test
    public void systemRestartResumesWithTheStoredCredentials() throws Exception {
        // Destroy without a stop keeps the stored worker id, base and token.
        start().destroy();
        ServiceController<LocationForegroundService> restarted = track(
            Robolectric.buildService(LocationForegroundService.class).create());

        // A null intent is how the system restarts a sticky service, so the service must fall back
        // on the stored credentials.
        restarted.get().onStartCommand(null, 0, 1);
        fix(-33.4489, -70.6693);

        String[] request = next();
        assertEquals("/api/workers/17/location", request[0]);
        assertEquals("Bearer secret", request[1]);
    }

    @Test
    public void serviceStopsItselfWithoutPermissionOrEnabledProvider() {
        // Seeds a one-entry queue to prove a self-stop leaves stored payloads untouched.
        prefs().edit().putString("pending_location_payloads", "[\"queued\"]").commit();
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ServiceController<LocationForegroundService> denied = start();
        assertTrue(shadowOf(denied.get()).isStoppedBySelf());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        denied.destroy();
        assertEquals(1, queued().length());

        // Second case: coarse permission is present but both providers are disabled, and the
        // service must still stop itself.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void latestLocationIsACopyOfTheLastFixAndNullWhenNotTracking() {
        ServiceController<LocationForegroundService> controller = start();
        assertNull(LocationForegroundService.latestLocation());

        fix(-33.4489, -70.6693);

        Location latest = LocationForegroundService.latestLocation();
        assertEquals(-33.4489, latest.getLatitude(), 1e-9);
        assertEquals(-70.6693, latest.getLongitude(), 1e-9);
        // Each call returns a new Location object, so callers cannot alter the service's copy.
        assertNotSame(latest, LocationForegroundService.latestLocation());
        controller.withIntent(stopIntent()).startCommand(0, 2);
        assertNull(LocationForegroundService.latestLocation());
    }

    @Test
    public void queueKeepsTheNewest1200Payloads() throws Exception {
        // Fills the queue to exactly 1200. One more undelivered fix should drop "p0", leaving "p1"
        // at index 0 and the new payload at index 1199.
        JSONArray stored = new JSONArray();
        for (int index = 0; index < 1200; index += 1) {
            stored.put("p" + index);
        }
        prefs().edit().putString("pending_location_payloads", stored.toString()).commit();
        status = 500;
        start();

        fix(-33.4489, -70.6693);

        // Waits for the last slot to hold a real payload, recognised by its eventId, rather than
        // one of the seeded strings.
        await(() -> queued().optString(1199).contains("eventId"));
        assertEquals(1200, queued().length());
        assertEquals("p1", queued().getString(0));
    }

    @Test
    public void storedQueueThatIsNotAJsonArrayReadsAsEmpty() throws Exception {
        // A malformed stored queue must read as empty, so the first request is the new fix with
        // nothing ahead of it.
        prefs().edit().putString("pending_location_payloads", "not json").commit();
        start();

        fix(-33.4489, -70.6693);

        assertEquals(-33.4489, nextLat(), 1e-9);
    }

    @Test
    public void batteryIsNullWithoutABatteryBroadcast() throws Exception {
        start();

        fix(-33.4489, -70.6693);

        JSONObject payload = new JSONObject(next()[2]);
        // With no battery broadcast held, "battery" is JSON null and "charging" is false.
        assertTrue(payload.isNull("battery"));
        assertFalse(payload.getBoolean("charging"));
    }

    private ServiceController<LocationForegroundService> start() {
        Intent intent = new Intent(app, LocationForegroundService.class)
            .setAction(LocationForegroundService.ACTION_START)
            .putExtra(LocationForegroundService.EXTRA_WORKER_ID, "17")
            .putExtra(LocationForegroundService.EXTRA_API_BASE, apiBase())
            .putExtra(LocationForegroundService.EXTRA_TOKEN, "secret");
        // Runs create() and then one start command with startId 1, as the system would on a first
        // start.
        return track(Robolectric.buildService(LocationForegroundService.class, intent).create().startCommand(0, 1));
    }

    private Intent stopIntent() {
        return new Intent(app, LocationForegroundService.class).setAction(LocationForegroundService.ACTION_STOP);
    }

    private ServiceController<LocationForegroundService> track(ServiceController<LocationForegroundService> service) {
        services.add(service);
        return service;
    }

    /** Delivers a GPS fix; fixes come 10 s apart so that the request's minTime never drops one. */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // Wall-clock time for the fix, separate from the elapsed-realtime clock set next.
        location.setTime(System.currentTimeMillis());
        elapsedNanos += TimeUnit.SECONDS.toNanos(10);
        location.setElapsedRealtimeNanos(elapsedNanos);
        shadowOf(locationManager).simulateLocation(location);
        // Idling the main looper runs the listener callbacks before this returns. The HTTP post
        // may still be in flight, which is why next() waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] next() throws InterruptedException {
        // Waits up to 10 s for the server thread. A null result means no request arrived in time,
        // and the assertion fails.
        String[] request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        return request;
    }

    private double nextLat() throws Exception {
        return new JSONObject(next()[2]).getDouble("lat");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, for about 10 s. The final assertion checks once
        // more, so a condition that turns true late still passes.
        for (int tries = 0; tries < 200 && !condition.getAsBoolean(); tries += 1) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private JSONArray queued() {
        try {
            // A missing key reads as "[]", an empty queue. Parse errors become AssertionError
            // because JSONException is checked and the await lambdas cannot throw it.
            return new JSONArray(prefs().getString("pending_location_payloads", "[]"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("ruta_clara_tracking", Application.MODE_PRIVATE);
    }

    private String apiBase() {
        // Has no trailing slash; the service appends paths such as /api/workers/17/location.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
