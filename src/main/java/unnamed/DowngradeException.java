/*
 * Wraps the message of a downgrade job that was refused or failed.
 */
package unnamed;

public class DowngradeException extends Exception {
    public DowngradeException(String message) {
        super(message);
    }
}
