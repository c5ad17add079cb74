/*
 * Fixed per-state constants (portal address, start page path, state identifiers and version
 * numbers) kept in one class that cannot be instantiated.
 */
package ng.bronzebit.emis;

/** State-specific settings of the app. */
final class Config {
    static final String BASE_URL = "https://portal.school-data.example";
    static final String START_PATH = "/App/Start.aspx";
    static final String HOST = "portal.school-data.example";
    static final String STATE = "mote";
    static final String STATE_NAME = "Example Province Agency";
    static final int VERSION_CODE = 2;
    static final String VERSION_NAME = "1.1.0";

    /**
     * The private constructor blocks instantiation, so the constants are reached only statically.
     */
    private Config() {}
}
