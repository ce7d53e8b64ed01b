package unnamed;

/**
 * A contact of the user's session list.
 */
public class ContactItem {
}
