package lanvivel.commons.model.server.fitnessmodel;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Unlike WhoInvitedMeModel, this class is not Serializable, even though it has the same status,
 * data and message shape.
 */
public class FitnessDefaultData
{
    
    @SerializedName( value = "status" )
    private String status;
    @SerializedName( value = "data" )
    private DataBean data;
    @SerializedName(value = "message")
    private String message;
    
    
    
    /**
     * DataBean is static, so it can be created without an outer FitnessDefaultData.
     */
    public static class DataBean
    {
        
        @SerializedName( value = "defaultWeight" )
        private String defaultWeight;
        @SerializedName( value = "defaultHeight" )
        private String defaultHeight;
        /**
         * The formulas and defaults arrive as strings, so any numeric use has to parse them first.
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
        
    }
    
}
