package lanvivel.commons.model.server.fitnessmodel;

/**
 * What a "DatabaseOperationBroadCast" asks the fitness store to do.
 */
public enum DbOperationType {
    UPDATE_FITNESS_DATA,
    INSERT_NOTIFICATION
}
