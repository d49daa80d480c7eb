package app.config;

/** Names the SharedPreferences file that holds the wrapped keys. */
public final class StorageConfig {
    private final String preferencesName;

    public StorageConfig(String preferencesName) {
        this.preferencesName = preferencesName;
    }

    public String preferencesName() {
        return preferencesName;
    }
}
