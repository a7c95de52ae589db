/*
 * Signals that installing a version failed, carrying only a message text.
 */
package unnamed;

public class BuildFailureException extends Exception {
    public BuildFailureException(String message) {
        super(message);
    }
}
