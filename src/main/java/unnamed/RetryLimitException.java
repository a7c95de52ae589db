/*
 * Thrown when a version has reached its failure limit and is skipped.
 */
package unnamed;

public class RetryLimitException extends Exception {
    public RetryLimitException(String message) {
        super(message);
    }
}
