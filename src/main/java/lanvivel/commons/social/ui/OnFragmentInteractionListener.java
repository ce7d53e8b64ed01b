package lanvivel.commons.social.ui;

/**
 * Host of the profile steps: told when a step's Next or Previous is tapped.
 */
public interface OnFragmentInteractionListener {

    /**
     * ProfileActivityWallet.NEXT_BUTTON moves on a step; any other value moves back.
     */
    void onNavigationButtonClick(int button);
}
