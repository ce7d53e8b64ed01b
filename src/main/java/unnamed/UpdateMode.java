package unnamed;

/**
 * How often LocationUpdates asks for the device's position: at most every so many milliseconds
 * and metres.
 */
public enum UpdateMode {
    MODE_NORMAL_MODE(10000, 10);

    final long intervalMs;
    final float distanceMeters;

    UpdateMode(long intervalMs, float distanceMeters) {
        this.intervalMs = intervalMs;
        this.distanceMeters = distanceMeters;
    }
}
