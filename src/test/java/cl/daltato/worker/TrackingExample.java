/*
 * Runs LocationForegroundService once with settings from system properties: worker.id (default
 * 17), api.base (default port 8080 on the loopback address), token (no default) and fixes. The
 * service runs inside Robolectric's emulated Android while its posts go over real sockets to
 * whatever server api.base names. Each fix is delivered on the main looper, then the run waits in
 * real time and sends a stop.
 */
package cl.daltato.worker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part, as a phone would: starts the service with the app's Intent, delivers the
 * fixes given in -Dfixes as the GPS would, gives the service time to send them, then stops it.
 * Asserts nothing: what reaches the server is the output. Run as the README's section Run says.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {
    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent start = new Intent(app, LocationForegroundService.class)
            .setAction(LocationForegroundService.ACTION_START)
            .putExtra(LocationForegroundService.EXTRA_WORKER_ID, System.getProperty("worker.id", "17"))
            .putExtra(LocationForegroundService.EXTRA_API_BASE, System.getProperty("api.base", "http://127.0.0.1:8080"))
            .putExtra(LocationForegroundService.EXTRA_TOKEN, System.getProperty("token"));
        ServiceController<LocationForegroundService> service =
            Robolectric.buildService(LocationForegroundService.class, start).create().startCommand(0, 1);

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        long elapsedNanos = 0;
        // Pairs are "lat,lng" separated by ";", so "-33.4,-70.6;-33.5,-70.7" gives two fixes. Trim
        // allows spaces around each number, and a pair missing its comma throws.
        for (String fix : System.getProperty("fixes", "-33.4489,-70.6693").split(";")) {
            String[] latLng = fix.split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(latLng[0].trim()));
            location.setLongitude(Double.parseDouble(latLng[1].trim()));
            // Unlike the test class, no accuracy is set on these fixes.
            location.setTime(System.currentTimeMillis());
            // Fixes sooner than the request's 3 s after the last one are dropped.
            elapsedNanos += TimeUnit.SECONDS.toNanos(10);
            location.setElapsedRealtimeNanos(elapsedNanos);
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Real wall-clock time. The main looper is not advanced meanwhile, so the 10 s heartbeat
        // that the tests trigger with idleFor does not fire here.
        Thread.sleep(3000);

        // Sends the stop as startId 2 to the same instance, as the tests do.
        service.withIntent(new Intent(app, LocationForegroundService.class)
            .setAction(LocationForegroundService.ACTION_STOP)).startCommand(0, 2);
    }
}
