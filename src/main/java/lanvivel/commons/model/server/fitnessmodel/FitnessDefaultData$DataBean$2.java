package lanvivel.commons.model.server.fitnessmodel;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

/**
 * This class uses the same type argument as FitnessDefaultData$DataBean$1, in a class of its own.
 */
final class FitnessDefaultData$DataBean$2 extends TypeToken<ArrayList<FitnessDefaultData.DataBean>>
{
    
}
