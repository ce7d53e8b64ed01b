package lanvivel.commons.model.server.fitnessmodel;

/**
 * Posted on the bus when a buddy's cheer has arrived.
 */
public class FitnessCheerEvent {
}
