/*
 * Models a response envelope of status, message and a data object. The data object holds default
 * weight, height and stride lengths and several formulas as strings, plus lists of activity base
 * units and types. All fields are private with no accessors, so Gson fills them reflectively from
 * the annotated keys. Each nested TypeToken subclass records a parameterised ArrayList type, which
 * Gson needs to parse a JSON array into a list of this class or of DataBean.
 */
package lanvivel.commons.model.server.fitnessmodel;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

public class FitnessDefaultData
{
    
    @SerializedName( value = "status" )
    private String status;
    @SerializedName( value = "data" )
    private DataBean data;
    @SerializedName(value = "message")
    private String message;
    
    
    
    public static class DataBean
    {
        
        @SerializedName( value = "defaultWeight" )
        private String defaultWeight;
        @SerializedName( value = "defaultHeight" )
        private String defaultHeight;
        /**
         * The formulas arrive as plain strings, and nothing here parses or checks them.
         */
        @SerializedName( value = "kmFormula" )
        private String kmFormula;
        @SerializedName( value = "runningStrideLengthFormula" )
        private String runningStrideLengthFormula;
        @SerializedName( value = "walkingStrideLengthFormula" )
        private String walkingStrideLengthFormula;
        @SerializedName( value = "distanceFormula" )
        private String distanceFormula;
        @SerializedName( value = "runningEnergyFormula" )
        private String runningEnergyFormula;
        @SerializedName( value = "walkingEnergyFormula" )
        private String walkingEnergyFormula;
        @SerializedName( value = "caloriesFormula" )
        private String caloriesFormula;
        @SerializedName( value = "defaultWalkingStrideLength" )
        private String defaultWalkingStrideLength;
        @SerializedName( value = "defaultRunningStrideLength" )
        private String defaultRunningStrideLength;
        @SerializedName( value = "fitnessActivityBaseUnits" )
        private List< String > fitnessActivityBaseUnits;
        @SerializedName( value = "fitnessActivityTypes" )
        private List< String > fitnessActivityTypes;
        
        /**
         * Subclassing TypeToken keeps ArrayList<DataBean> in the generic superclass, so new
         * ListType().getType() yields the full element type; passing ArrayList.class to Gson
         * instead would give generic map elements rather than DataBean objects.
         */
        static final class ListType extends TypeToken<ArrayList<FitnessDefaultData.DataBean>>
        {
            
        }
        
        /**
         * This class uses the same type argument as ListType, in a class of its own.
         */
        static final class SecondListType extends TypeToken<ArrayList<FitnessDefaultData.DataBean>>
        {
            
        }
        
    }
    
    /**
     * Uses the same mechanism for a list of whole envelopes; being package-private, it can only be
     * used by code in this package.
     */
    static final class ListType extends TypeToken<ArrayList<FitnessDefaultData>>
    {
        
    }
    
    /**
     * This class uses the same type argument as ListType, kept as a second distinct class.
     */
    static final class SecondListType extends TypeToken<ArrayList<FitnessDefaultData>>
    {
        
    }
    
}
