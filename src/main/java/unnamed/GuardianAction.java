package unnamed;

/**
 * What a guardian did for a panic, as reported to the server.
 */
public enum GuardianAction {
    ALERTED_ANGELS,
    CALLED_POLICE,
    IS_DRIVING_TO_NEEDY
}
