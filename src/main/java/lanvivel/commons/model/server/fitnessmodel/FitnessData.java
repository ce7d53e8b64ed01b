/*
 * Declares a private static instance, built when the class initialises, and a set of fitness
 * fields with no accessors. New objects start with a target of 10000 and the base unit "STEPS";
 * all other numbers start at zero and all other strings at null.
 */
package lanvivel.commons.model.server.fitnessmodel;

public class FitnessData
{
    private static FitnessData mInstance = new FitnessData();
    private String mobileNumber;
    private String startDate;
    private String date;
    private String runningStrideLength;
    private String walkingStrideLength;
    private String weight;
    private String height;
    private String activityType;
    private String userName;
    private String dpUrl;
    private double totalCalories;
    private String name;
    private String userId;
    private double totalKm;
    private long totalSteps;
    private int targetAchieved;
    private int targetedDays;
    private String goalId;
    private String activityId;
    private String privacyLevel;
    private String lastModifiedDate;
    private String createdDate;
    private int value;
    private String targetBaseUnit;
    /**
     * Field initialisers also run for mInstance, so it starts with these defaults too.
     */
    private int target = 10000;
    private String activityBaseUnit = "STEPS";
    private int steps;
    private double kiloMeters;
    private double calories;
    private String modifiedDate;
    
}
