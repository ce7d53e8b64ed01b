package lanvivel.commons.model.server.fitnessmodel;

import java.util.ArrayList;

import unnamed.bvj;

/**
 * This class uses the same type argument as FitnessDefaultData$DataBean$1, in a class of its own.
 */
final class FitnessDefaultData$DataBean$2 extends bvj<ArrayList<FitnessDefaultData.DataBean>>
{
    
}
