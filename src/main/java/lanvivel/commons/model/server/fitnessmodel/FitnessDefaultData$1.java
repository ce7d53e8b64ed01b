package lanvivel.commons.model.server.fitnessmodel;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

/**
 * This subclass fixes ArrayList<FitnessDefaultData> as its superclass type argument, which
 * reflection can read at run time.
 */
final class FitnessDefaultData$1 extends TypeToken<ArrayList<FitnessDefaultData>>
{
    
}
