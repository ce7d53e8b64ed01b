package lanvivel.commons.model.server.fitnessmodel;

import java.util.List;

import unnamed.bui;

/**
 * Unlike WhoInvitedMeModel, this class is not Serializable, even though it has the same status,
 * data and message shape.
 */
public class FitnessDefaultData
{
    
    @bui( a = "status" )
    private String status;
    @bui( a = "data" )
    private DataBean data;
    @bui(a = "message")
    private String message;
    
    
    
    /**
     * DataBean is static, so it can be created without an outer FitnessDefaultData.
     */
    public static class DataBean
    {
        
        @bui( a = "defaultWeight" )
        private String defaultWeight;
        @bui( a = "defaultHeight" )
        private String defaultHeight;
        /**
         * The formulas and defaults arrive as strings, so any numeric use has to parse them first.
         */
        @bui( a = "kmFormula" )
        private String kmFormula;
        @bui( a = "runningStrideLengthFormula" )
        private String runningStrideLengthFormula;
        @bui( a = "walkingStrideLengthFormula" )
        private String walkingStrideLengthFormula;
        @bui( a = "distanceFormula" )
        private String distanceFormula;
        @bui( a = "runningEnergyFormula" )
        private String runningEnergyFormula;
        @bui( a = "walkingEnergyFormula" )
        private String walkingEnergyFormula;
        @bui( a = "caloriesFormula" )
        private String caloriesFormula;
        @bui( a = "defaultWalkingStrideLength" )
        private String defaultWalkingStrideLength;
        @bui( a = "defaultRunningStrideLength" )
        private String defaultRunningStrideLength;
        @bui( a = "fitnessActivityBaseUnits" )
        private List< String > fitnessActivityBaseUnits;
        @bui( a = "fitnessActivityTypes" )
        private List< String > fitnessActivityTypes;
        
    }
    
}
