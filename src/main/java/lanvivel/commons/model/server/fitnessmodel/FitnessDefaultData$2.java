package lanvivel.commons.model.server.fitnessmodel;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

/**
 * This class uses the same type argument as FitnessDefaultData$1, kept as a second distinct class.
 */
final class FitnessDefaultData$2 extends TypeToken<ArrayList<FitnessDefaultData>>
{
    
}
