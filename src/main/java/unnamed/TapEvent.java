package unnamed;

/**
 * Bus event: the wallet was tapped; count is the number of taps.
 */
public class TapEvent {
    private final int count;

    public TapEvent(int count) {
        this.count = count;
    }
}
