package unnamed;

/**
 * <p>
 * What the agent knows of itself.
 * </p>
 */
public class AgentInfo {
    private UpdateInfo updateInfo = null;

    public AgentInfo(AgentConfig config) {
        updateInfo = new UpdateInfo(config);
    }

    public final UpdateInfo getUpdateInfo() {
        return updateInfo;
    }
}
