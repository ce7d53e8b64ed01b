package lanvivel.commons.model.server.fitnessmodel;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

/**
 * This class fixes ArrayList<FitnessDefaultData.DataBean> as its superclass type argument, and
 * reflection can read it at run time.
 */
final class FitnessDefaultData$DataBean$1 extends TypeToken<ArrayList<FitnessDefaultData.DataBean>>
{
    
}
