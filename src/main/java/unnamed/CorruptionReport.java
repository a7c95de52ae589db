package unnamed;

/**
 * <p>
 * What a repair found: the state an update was cut off in, and the state
 * it restored.
 * </p>
 */
public class CorruptionReport {
    private SystemState currentState = null;

    private SystemState lastState = null;

    public CorruptionReport(SystemState currentState, SystemState lastState) {
        this.currentState = currentState;
        this.lastState = lastState;
    }

    public final SystemState getCurrentState() {
        return currentState;
    }

    public final SystemState getLastState() {
        return lastState;
    }
}
