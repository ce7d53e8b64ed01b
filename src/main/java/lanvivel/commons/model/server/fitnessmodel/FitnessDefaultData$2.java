package lanvivel.commons.model.server.fitnessmodel;

import java.util.ArrayList;

import unnamed.bvj;

/**
 * This class uses the same type argument as FitnessDefaultData$1, kept as a second distinct class.
 */
final class FitnessDefaultData$2 extends bvj<ArrayList<FitnessDefaultData>>
{
    
}
