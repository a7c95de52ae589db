/*
 * Builds UpdateResult objects for two outcomes, each tagged with a fixed type string,
 * "update-success" or "server-corrupted", plus the caller's version and message; every call
 * returns a new object.
 */
package unnamed;

public class UpdateResults {
    public static final UpdateResult updateSuccess(String version, String message) {
        UpdateResult result = new UpdateResult();

        result.setType("update-success");
        result.setVersion(version);
        result.setMessage(message);

        return result;
    }

    public static final UpdateResult serverCorrupted(String version, String message) {
        UpdateResult result = new UpdateResult();

        result.setType("server-corrupted");
        result.setVersion(version);
        result.setMessage(message);

        return result;
    }
}
