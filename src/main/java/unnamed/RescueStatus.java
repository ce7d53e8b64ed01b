package unnamed;

/**
 * How a guardian ends a panic: the person is safe, or the alarm was false.
 */
public enum RescueStatus {
    RESCUED,
    FALSE_ALARM
}
