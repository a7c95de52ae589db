package unnamed;

/**
 * <p>
 * The update server named by the user settings.
 * </p>
 */
public class Server {
    private String url = null;

    public Server(String url) {
        this.url = url;
    }

    public final String getUrl() {
        return url;
    }
}
