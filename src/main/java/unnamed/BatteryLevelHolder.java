package unnamed;

/**
 * The wallet's last reported battery level, in percent.
 */
public class BatteryLevelHolder {
    private static final BatteryLevelHolder instance = new BatteryLevelHolder();
    private int level;

    public static BatteryLevelHolder getInstance() {
        return instance;
    }

    public synchronized void setLevel(int level) {
        this.level = level;
    }
}
