package unnamed;

/**
 * <p>
 * The update schedule: daily, or one day of the week (Calendar.DAY_OF_WEEK).
 * </p>
 */
public class Schedule {
    private String value = null;

    public Schedule(String value) {
        this.value = value;
    }

    public final boolean isDaily() {
        return "daily".equalsIgnoreCase(value);
    }

    // the update day, 0 for a daily schedule
    public final int getDay() {
        return isDaily() ? 0 : Integer.parseInt(value);
    }
}
