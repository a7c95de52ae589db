/*
 * Wraps the message of an upgrade job that was refused or failed.
 */
package unnamed;

public class UpgradeException extends Exception {
    public UpgradeException(String message) {
        super(message);
    }
}
