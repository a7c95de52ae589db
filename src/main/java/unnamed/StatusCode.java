/*
 * Holds an optional code string; toString returns it, or null if unset.
 */
package unnamed;

public class StatusCode {
    private String code = null;

    public StatusCode() {
    }

    public StatusCode(String code) {
        this.code = code;
    }

    public String toString() {
        return code;
    }
}
