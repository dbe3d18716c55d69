/*
 * Runs a foreground service that listens for GPS and network location fixes and posts each one as
 * a JSON body to a worker's location endpoint, while a 10-second heartbeat resends the last fix.
 * The worker id, base URL and bearer token come in the start intent and are saved to private
 * preferences, so a system restart with no intent can resume. All network work runs on one
 * background thread. Bodies that fail to post go into a bounded FIFO queue that is mirrored in
 * preferences and sent, oldest first, before any newer body. A STOP action clears the saved
 * credentials and tears everything down.
 */
package cl.daltato.worker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class LocationForegroundService extends Service {
    public static final String ACTION_START = "cl.daltato.worker.START";

    public static final String ACTION_STOP = "cl.daltato.worker.STOP";

    /**
     * These three extra names also serve as the SharedPreferences keys under which the values are
     * saved and restored.
     */
    public static final String EXTRA_WORKER_ID = "worker_id";

    public static final String EXTRA_API_BASE = "api_base";

    public static final String EXTRA_TOKEN = "token";

    private static final String CHANNEL_ID = "ruta_clara_location";

    private static final String PREFS = "ruta_clara_tracking";

    private static final String PENDING_PAYLOADS_KEY = "pending_location_payloads";

    /**
     * When the queue holds 1200 bodies, the oldest is dropped before the newest is appended, so
     * the queue stays at 1200.
     */
    private static final int MAX_PENDING_PAYLOADS = 1200;

    /**
     * Holds the JSON bodies the server has not yet accepted, oldest first. It is saved as a JSON
     * array under PENDING_PAYLOADS_KEY after every change.
     */
    private final ArrayDeque<String> pendingPayloads = new ArrayDeque<>();

    private String workerId;

    private String apiBase;

    private String token;

    /**
     * This is the service's own copy of the newest fix. The heartbeat on the main thread reads it,
     * and it stays null until the first fix arrives.
     */
    private Location lastLocation;

    private LocationManager locationManager;

    private LocationListener listener;

    /**
     * A single-thread executor, so the flush and the posts run one at a time in submission order.
     * A null value means tracking is not running.
     */
    private ExecutorService executor;

    private Handler heartbeatHandler;

    /**
     * Runs on the main looper and reposts itself every 10 s. It resends the same fix with a fresh
     * eventId and timestamp, so the server keeps hearing from a worker who is standing still.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (lastLocation != null && executor != null) {
                sendLocation(lastLocation);
            }
            // stopTracking and onDestroy remove this callback and null the handler, which ends the
            // repost chain.
            if (heartbeatHandler != null) {
                heartbeatHandler.postDelayed(this, 10000);
            }
        }
    };

    /**
     * This field is static and volatile, so latestLocation() sees the newest fix from any thread
     * without going through a service instance.
     */
    private static volatile Location latestLocation;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // Borra las credenciales guardadas antes de detener el servicio para
            // que un reinicio del sistema no reanude el seguimiento.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .remove(EXTRA_WORKER_ID)
                .remove(EXTRA_API_BASE)
                .remove(EXTRA_TOKEN)
                .apply();
            stopTracking();
            return START_NOT_STICKY;
        }
        // An explicit start replaces all three values, even with ones that are absent.
        if (intent != null) {
            workerId = intent.getStringExtra(EXTRA_WORKER_ID);
            apiBase = intent.getStringExtra(EXTRA_API_BASE);
            token = intent.getStringExtra(EXTRA_TOKEN);
        } else {
            SharedPreferences stored = getSharedPreferences(PREFS, MODE_PRIVATE);
            workerId = stored.getString(EXTRA_WORKER_ID, null);
            apiBase = stored.getString(EXTRA_API_BASE, null);
            token = stored.getString(EXTRA_TOKEN, null);
        }

        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A null value passed to putString removes that key. An intent that lacks an extra
        // therefore clears it from storage as well.
        preferences.edit()
            .putString(EXTRA_WORKER_ID, workerId)
            .putString(EXTRA_API_BASE, apiBase)
            .putString(EXTRA_TOKEN, token)
            .apply();

        createChannel();
        // The service must enter the foreground with its notification before tracking begins.
        startForeground(1001, notification());
        startTracking();
        return START_STICKY;
    }

    private void startTracking() {
        // A second start while already tracking, or a start without a worker id or base URL,
        // registers nothing new here.
        if (locationManager != null || workerId == null || apiBase == null) {
            return;
        }
        // Either fine or coarse permission is enough. Tracking stops only when both are denied.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        executor = Executors.newSingleThreadExecutor();
        heartbeatHandler = new Handler(Looper.getMainLooper());
        // The stored queue is loaded before the listener is created, so new fixes are queued after
        // older entries. Its flush runs on the executor ahead of every later send.
        loadPendingPayloads();
        if (!pendingPayloads.isEmpty()) {
            executor.execute(this::flushPendingPayloads);
        }
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The fix is copied into both fields. The heartbeat and callers of
                // latestLocation() then each work from a copy.
                lastLocation = new Location(location);
                latestLocation = new Location(location);
                sendLocation(location);
            }
        };

        try {
            boolean active = false;
            // GPS asks for a fix every 3 s or 3 m and the network provider every 5 s or 5 m. Both
            // feed the same listener.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 3, listener, Looper.getMainLooper());
                active = true;
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, listener, Looper.getMainLooper());
                active = true;
            }
            // With no enabled provider, no fix could ever arrive, so the service stops itself.
            if (!active) {
                stopSelf();
                return;
            }
            heartbeatHandler.postDelayed(heartbeat, 10000);
        } catch (SecurityException ignored) {
            stopSelf();
        }
    }

    // Copia de la última ubicación recibida, o null si no hay seguimiento activo.
    public static Location latestLocation() {
        return latestLocation == null ? null : new Location(latestLocation);
    }

    private void sendLocation(Location location) {
        // The field is read once into a local, so the null check and execute() both use the same
        // executor.
        ExecutorService executor = this.executor;
        if (executor == null) {
            return;
        }
        executor.execute(() -> {
            // The body is built when the task runs, so the battery, connection and time reflect
            // that moment.
            String payload = locationPayload(location);
            boolean flushed = flushPendingPayloads();
            // The queue is drained first. If the drain fails, the new body is appended behind the
            // older ones, which keeps the bodies in time order.
            if (!flushed || !postPayload(payload)) {
                enqueuePayload(payload);
            }
        });
    }

    private String locationPayload(Location location) {
        int batteryLevel = batteryPercent();
        // An unknown battery level is sent as a JSON null, not as -1.
        String battery = batteryLevel >= 0 ? String.valueOf(batteryLevel) : "null";
        return "{\"eventId\":\"" + UUID.randomUUID() + "\",\"lat\":" + location.getLatitude()
            + ",\"lng\":" + location.getLongitude() + ",\"accuracy\":" + location.getAccuracy()
            + ",\"speed\":" + (location.hasSpeed() ? location.getSpeed() : 0)
            + ",\"battery\":" + battery + ",\"charging\":" + isCharging()
            + ",\"connection\":\"" + jsonString(connectionType())
            + "\",\"at\":\"" + isoNow() + "\"}";
    }

    private String jsonString(String value) {
        if (value == null) {
            return "";
        }
        // Only backslashes and double quotes are escaped. A null value becomes an empty string.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String isoNow() {
        // A fresh formatter is built on each call because SimpleDateFormat must not be shared
        // between threads. The output is UTC with a literal Z suffix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private boolean postPayload(String payload) {
        HttpURLConnection connection = null;
        try {
            // The endpoint is the base URL followed by /api/workers/, the worker id and /location.
            URL url = new URL(apiBase + "/api/workers/" + workerId + "/location");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only a 2xx status counts as delivered. Any other status, or any exception, returns
            // false so the caller queues the body.
            return status >= 200 && status < 300;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean flushPendingPayloads() {
        while (!pendingPayloads.isEmpty()) {
            // The head entry is only peeked here. It leaves the queue after the server accepts it,
            // so a failure keeps it for the next attempt.
            String payload = pendingPayloads.peekFirst();
            if (!postPayload(payload)) {
                return false;
            }
            synchronized (this) {
                pendingPayloads.removeFirst();
                persistPendingPayloads();
            }
        }
        return true;
    }

    private synchronized void enqueuePayload(String payload) {
        while (pendingPayloads.size() >= MAX_PENDING_PAYLOADS) {
            pendingPayloads.removeFirst();
        }
        pendingPayloads.addLast(payload);
        persistPendingPayloads();
    }

    private synchronized void loadPendingPayloads() {
        pendingPayloads.clear();
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A missing key reads as an empty array.
        String stored = preferences.getString(PENDING_PAYLOADS_KEY, "[]");
        try {
            JSONArray payloads = new JSONArray(stored);
            for (int index = 0; index < payloads.length(); index += 1) {
                // Empty entries are skipped. If the stored text does not parse, the queue starts
                // empty.
                String payload = payloads.optString(index, "");
                if (!payload.isEmpty()) {
                    pendingPayloads.addLast(payload);
                }
            }
        } catch (Exception ignored) {
            pendingPayloads.clear();
        }
    }

    private synchronized void persistPendingPayloads() {
        // The main thread saves the queue in stopTracking and onDestroy while the executor may be
        // changing it, so every change and this walk hold the service's lock.
        JSONArray payloads = new JSONArray();
        for (String payload : pendingPayloads) {
            payloads.put(payload);
        }
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString(PENDING_PAYLOADS_KEY, payloads.toString())
            .apply();
    }

    private int batteryPercent() {
        // Passing a null receiver returns the sticky battery broadcast without registering
        // anything.
        Intent status = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return -1;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scale must be positive so the division cannot be by zero. For example, level 45 with
        // scale 50 gives round(4500 / 50) = 90.
        return level >= 0 && scale > 0 ? Math.round((level * 100f) / scale) : -1;
    }

    private boolean isCharging() {
        Intent status = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return false;
        }
        int state = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging.
        return state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL;
    }

    private String connectionType() {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (manager == null) {
                return "Desconocida";
            }

            Network network = manager.getActiveNetwork();
            // Without an active network the capabilities are null, which is reported as no
            // connection.
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities == null) {
                return "Sin conexión";
            }
            // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular is labelled
            // Wi-Fi.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "Wi-Fi";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "Datos móviles";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "Red cableada";
            }
            return "Conectado";
        } catch (SecurityException ignored) {
            return "Desconocida";
        }
    }

    private Notification notification() {
        return new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("RutaPro")
            .setContentText("Ubicación compartida con operaciones")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build();
    }

    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Seguimiento de ubicación",
            NotificationManager.IMPORTANCE_LOW
        );
        // Low importance keeps the ongoing notification silent.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private void stopTracking() {
        // The heartbeat is cancelled before the listener is removed and the executor is cleared.
        if (heartbeatHandler != null) {
            heartbeatHandler.removeCallbacksAndMessages(null);
        }
        if (locationManager != null && listener != null) {
            try {
                locationManager.removeUpdates(listener);
            } catch (SecurityException ignored) { }
        }
        // The queue is saved before shutdownNow interrupts any POST in progress, so entries still
        // waiting are reloaded on the next start. Only a service that loaded the queue (and so has
        // an executor) saves it; one that never tracked leaves the stored queue alone.
        if (executor != null) {
            persistPendingPayloads();
            executor.shutdownNow();
        }
        locationManager = null;
        listener = null;
        executor = null;
        heartbeatHandler = null;
        lastLocation = null;
        // Clearing the static field makes latestLocation() return null once tracking stops.
        latestLocation = null;
        stopForeground(true);
        // stopSelf leads to onDestroy. By then the executor is null, so onDestroy does not save
        // the queue a second time.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (heartbeatHandler != null) {
            heartbeatHandler.removeCallbacksAndMessages(null);
        }
        if (locationManager != null && listener != null) {
            try {
                locationManager.removeUpdates(listener);
            } catch (SecurityException ignored) { }
        }
        // This path covers a service that the system destroys without a STOP action. The queue is
        // saved before shutdownNow interrupts a POST in progress.
        if (executor != null) {
            persistPendingPayloads();
            executor.shutdownNow();
        }
        locationManager = null;
        listener = null;
        executor = null;
        heartbeatHandler = null;
        latestLocation = null;
        lastLocation = null;
        super.onDestroy();
    }
}
