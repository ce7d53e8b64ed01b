package unnamed;

/**
 * The host of the alarm screen's steps (NoPanicFragment, then DontPanicFragment).
 */
public interface PanicFlowListener {
    /**
     * The user has heard the alarm: it stops, and the next step shows.
     */
    void finishOnboarding();

    /**
     * The user wants to see the person in panic.
     */
    void showPanicDetails();

    PanicAlert getPanicReport();
}
