package unnamed;

/**
 * The user a map marker stands for; its kind is "NM", "TN" or "NR", as for UserLocation.
 */
public class MarkerUser {
    private String type;

    public String getType() {
        return type;
    }
}
