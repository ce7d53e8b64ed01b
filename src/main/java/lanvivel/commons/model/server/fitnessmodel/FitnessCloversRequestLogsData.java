/*
 * Creates one private static instance when the class initialises; each instance carries two empty
 * FitnessCloverData lists that nothing in this class reads or fills.
 */
package lanvivel.commons.model.server.fitnessmodel;

import java.util.ArrayList;

public class FitnessCloversRequestLogsData
{
    private static FitnessCloversRequestLogsData ourInstance = new FitnessCloversRequestLogsData();
    
    ArrayList< FitnessCloverData > buddyRequests = new ArrayList<>();
    ArrayList< FitnessCloverData > fitnessBuddies = new ArrayList<>();
    
    
}
