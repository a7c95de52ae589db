package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * <p>
 * The agent's configuration, read from a properties file, and the user
 * settings of this machine.
 * </p>
 */
public class AgentConfig {
    private File configFile = null;

    private Properties properties = null;

    private Settings settings = null;

    private Server server = null;

    public AgentConfig(File configFile) throws IOException {
        this.configFile = configFile;
        reload();
    }

    public final void reload() throws IOException {
        properties = loadProperties(configFile);
        settings = new Settings(properties);
    }

    public final File getConfigFile() {
        return configFile;
    }

    public final Settings getSettings() {
        return settings;
    }

    public final ProductInfo getProductInfo() {
        return new ProductInfo(properties.getProperty("product.name"));
    }

    public final void loadUserSettings() throws IOException {
        Properties userSettings = loadProperties(new File(properties.getProperty("user.settings")));
        server = new Server(userSettings.getProperty("server.url"));
    }

    public final Server getServer() {
        return server;
    }

    // the installed product version, null when there is none
    public final String getVersion() {
        try {
            return readFile(new File(settings.getInstallDir(), "version"));
        } catch (IOException e) {
            return null;
        }
    }

    static final Properties loadProperties(File file) throws IOException {
        Properties result = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            result.load(in);
        }
        return result;
    }

    // the trimmed text of a file, null when there is no such file
    static final String readFile(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath())).trim() : null;
    }
}
