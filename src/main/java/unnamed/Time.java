package unnamed;

/**
 * <p>
 * The defer time of the update checks, HH:mm.
 * </p>
 */
public class Time {
    private int hour = 0;

    private int minute = 0;

    public Time(String value) {
        String[] parts = value.split(":");
        hour = Integer.parseInt(parts[0]);
        minute = Integer.parseInt(parts[1]);
    }

    public final int getHour() {
        return hour;
    }

    public final int getMinute() {
        return minute;
    }
}
