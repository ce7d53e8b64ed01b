package lanvivel.commons.inbox.model;

/**
 * Whether another user nominated this user as guardian or removed the nomination.
 */
public enum NominatedStatus {
    NOMINATED,
    REMOVED
}
