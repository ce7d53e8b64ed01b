package unnamed;

/**
 * Bus event: the wallet reported a low battery level (percent) while the app is in front.
 */
public class WalletBatteryEvent {
    private final int level;

    public WalletBatteryEvent(int level) {
        this.level = level;
    }
}
