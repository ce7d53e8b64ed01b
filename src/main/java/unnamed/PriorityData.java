package unnamed;

/**
 * The places a person in panic is most likely at, each with its priority (a whole number, higher
 * is likelier).
 */
public class PriorityData {

    public static class Entry {
        private Location location;

        public Location getLocation() {
            return location;
        }
    }

    public static class Location {
        private String priority;
        private String latitude;
        private String longitude;

        public String getPriority() {
            return priority;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }
    }
}
