package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * Names of the job log folders and files.
 * </p>
 */
public class LogNames {
    public static final String getDateFolder() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static final String getLogName() {
        return new SimpleDateFormat("HHmmss-SSS").format(new Date());
    }
}
