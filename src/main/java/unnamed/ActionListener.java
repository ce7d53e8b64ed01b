package unnamed;

/**
 * Callback with a single action method.
 */
public interface ActionListener {

    /**
     * Takes no arguments, so any needed state must be captured by the implementer.
     */
    void onAction();

}
