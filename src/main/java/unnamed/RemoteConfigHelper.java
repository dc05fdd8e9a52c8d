package unnamed;

/**
 * Reads the settings of the free plan: they are the app's settings (AppSettings).
 */
public class RemoteConfigHelper {
    private static final RemoteConfigHelper INSTANCE = new RemoteConfigHelper();

    public static RemoteConfigHelper getInstance() {
        return INSTANCE;
    }

    public long getLong(String key) {
        return AppSettings.getInstance().getLong(key);
    }
}
