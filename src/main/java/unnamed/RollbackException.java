/*
 * Thrown when restoring the install folder from its backup fails.
 */
package unnamed;

public class RollbackException extends Exception {
    public RollbackException(String message) {
        super(message);
    }
}
