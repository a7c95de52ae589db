/*
 * Thrown when fetching the index from the update server fails.
 */
package unnamed;

public class ServerSyncException extends Exception {
    public ServerSyncException(String message) {
        super(message);
    }
}
