package lanvivel.commons.model.server.fitnessmodel;

/**
 * Posted on the bus when the saved fitness data has changed.
 */
public class FitnessUpdateEvent {
}
