/*
 * Reads each setting from the loaded properties at every call and caches nothing; install.dir,
 * work.dir, idle.minutes, schedule and time must be present, or the getter throws
 * NullPointerException.
 */
package unnamed;

import java.io.File;
import java.util.Properties;

/**
 * <p>
 * The settings of the agent configuration file.
 * </p>
 */
public class Settings {
    private Properties properties = null;

    public Settings(Properties properties) {
        this.properties = properties;
    }

    public final File getInstallDir() {
        return new File(properties.getProperty("install.dir"));
    }

    public final File getWorkDir() {
        return new File(properties.getProperty("work.dir"));
    }

    public final int getIdleMinutes() {
        return Integer.parseInt(properties.getProperty("idle.minutes").trim());
    }

    public final boolean isDisabled() {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so an absent key or
        // any other text leaves the agent enabled.
        return Boolean.parseBoolean(properties.getProperty("disabled"));
    }

    public final Schedule getSchedule() {
        return new Schedule(properties.getProperty("schedule").trim());
    }

    public final Time getTime() {
        return new Time(properties.getProperty("time").trim());
    }
}
