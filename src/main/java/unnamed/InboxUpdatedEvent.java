package unnamed;

/**
 * Posted on the bus when a message has been added to the inbox.
 */
public class InboxUpdatedEvent {
}
