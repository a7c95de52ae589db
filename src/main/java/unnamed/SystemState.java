package unnamed;

/**
 * <p>
 * The state of the product on this machine: the version it stands at.
 * </p>
 */
public class SystemState {
    private String version = null;

    public SystemState(String version) {
        this.version = version;
    }

    public final String getVersion() {
        return version;
    }
}
