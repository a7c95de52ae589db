/*
 * Collects a result's type, version and message through setters and prints them as "type version:
 * message", with null for any unset part.
 */
package unnamed;

public class UpdateResult {
    private String type = null;

    private String version = null;

    private String message = null;

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String toString() {
        return type + " " + version + ": " + message;
    }
}
