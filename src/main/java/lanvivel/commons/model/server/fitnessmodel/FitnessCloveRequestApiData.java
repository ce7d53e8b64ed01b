/*
 * Holds a mobile number and a name as package-private fields without accessors.
 */
package lanvivel.commons.model.server.fitnessmodel;

public class FitnessCloveRequestApiData
{
    String mobileNumber;
    String name;
    
}
