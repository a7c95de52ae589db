/*
 * Thrown when the loaded index file lacks its versions key.
 */
package unnamed;

public class IndexParseException extends Exception {
    public IndexParseException(String message) {
        super(message);
    }
}
