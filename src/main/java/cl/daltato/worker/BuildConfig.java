package cl.daltato.worker;

public final class BuildConfig {
    public static final String VERSION_NAME = "0.3.16-security";

    public static final int VERSION_CODE = 19;

    public static final String API_BASE_URL = "https://tracking.example/app";

    public static final String WORKER_PATH = "/guardia-radio.html?v=security-siren-20261019-r1";

    public static final String FLAVOR = "security";

    public static final String APPLICATION_ID = "cl.daltato.worker.security";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

}
