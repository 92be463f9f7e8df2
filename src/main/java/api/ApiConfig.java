package api;

/**
 * The server's address and the background job's timings. baseUrl is a setting: the system
 * property "krishidesk.server" when it is given, else the stand-in server on this machine's
 * loopback (stubs/server).
 */
public class ApiConfig {
    /**
     * Read once, when the object is built; setting the property later affects only ApiConfig
     * objects built after that.
     */
    public String baseUrl = System.getProperty("krishidesk.server", "http://127.0.0.1:8085/");
    /** Delay of the first background run after start-up, in ms. */
    public long alarmDelay = 60 * 1000L;
    /** Time between background runs, in ms. */
    public long alarmInterval = 15 * 60 * 1000L;
    /** When true the OTP is shown on the activation screen, for a test server that sends it back. */
    public boolean testMode = false;
}
