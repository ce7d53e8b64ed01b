package unnamed;

/**
 * The host of a panic's list of people, told what the user picked.
 */
public interface NomineeListener {
    void onNomineeSelected(Nominee nominee);

    void onCallClicked();

    void onMessageClicked();

    void onLocationClicked();

    void onDirectionsClicked();

    void onDetailsClicked();
}
