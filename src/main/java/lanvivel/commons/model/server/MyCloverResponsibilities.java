package lanvivel.commons.model.server;

/**
 * Posted on the bus when the people this user looks after (their responsibilities) have changed.
 */
public class MyCloverResponsibilities {
}
