package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * <p>
 * The agent's own updates, as the local index file names them.
 * </p>
 */
public class UpdateInfo {
    private AgentConfig config = null;

    public UpdateInfo(AgentConfig config) {
        this.config = config;
    }

    // the agent's latest version, read from the local index at each call
    public final String getLatestVersion() throws IOException {
        File index = new File(config.getSettings().getWorkDir(), "index.properties");
        return AgentConfig.loadProperties(index).getProperty("agent");
    }
}
