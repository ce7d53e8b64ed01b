package unnamed;

/**
 * The panic screen's dialogs of actions (SecurityAgencyDialog) report back through Callback.
 */
public class ActionDialog {

    public interface Callback {
        /**
         * The user left the dialog with Back.
         */
        void goBack();
    }
}
