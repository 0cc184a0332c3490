package renvotor.core.cloud;

/**
 * Where the cabinet lives. The default address ships here; overrides:
 * <ol>
 *   <li>the {@code renvotor.cloud} system property; or</li>
 *   <li>the {@code TCL_CLOUD_URL} environment variable.</li>
 * </ol>
 * With no override the default is used.
 */
public final class CloudConfig {
    /** The default cabinet; the overrides win when set. */
    private static final String URL = "https://cabinet.example";

    private CloudConfig() {}

    public static String url() {
        // The system property wins, then the environment variable. Whitespace-only values count as
        // unset.
        String v = System.getProperty("renvotor.cloud", "").trim();
        if (v.isEmpty()) {
            v = System.getenv("TCL_CLOUD_URL");
            v = v == null ? "" : v.trim();
        }
        if (v.isEmpty()) v = URL.trim();
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        return v;
    }

    public static boolean configured() {
        // Re-reads the property and the environment on every call.
        return !url().isEmpty();
    }
}
