package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A panic as getalllocation gives it: the person in panic (details) and the users answering. The
 * list shows the same users, and the person in panic with the message worked out for them.
 */
public class PanicData implements NomineeResponse {
    private Details details;
    private ArrayList<UserLocation> users;

    public Details getDetails() {
        return details;
    }

    public ArrayList<UserLocation> getUsers() {
        return users;
    }

    @Override
    public ArrayList<Nominee> getNominees() {
        return new ArrayList<Nominee>(users);
    }

    @Override
    public NomineeDetails getUserDetails() {
        return details;
    }

    /**
     * Where the person in panic is (or, with a fallback position, was last seen), since when, and
     * the places they are most likely at (priorities).
     */
    public static class Details implements NomineeDetails {
        private Double latitude;
        private Double longitude;
        private String createdAt;
        private Needy needy;
        private String fallbackLatitude;
        private String fallbackLongitude;
        private Double originLatitude;
        private Double originLongitude;
        private List<PriorityData.Entry> priorities;
        private transient String message;

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        /**
         * yyyy-MM-dd'T'HH:mm:ss.SSS'Z', UTC.
         */
        public String getCreatedAt() {
            return createdAt;
        }

        public Needy getNeedy() {
            return needy;
        }

        public String getFallbackLatitude() {
            return fallbackLatitude;
        }

        public String getFallbackLongitude() {
            return fallbackLongitude;
        }

        public Double getOriginLatitude() {
            return originLatitude;
        }

        public Double getOriginLongitude() {
            return originLongitude;
        }

        public List<PriorityData.Entry> getPriorities() {
            return priorities;
        }

        /**
         * Whether the person is moving and since when the alarm sounds.
         */
        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public Profile getProfile() {
            return needy;
        }

        @Override
        public String getDescription() {
            return message;
        }
    }

    /**
     * The person in panic.
     */
    public static class Needy implements NomineeDetails.Profile {
        private String name;
        private String iconUrl;

        @Override
        public String getName() {
            return name;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        @Override
        public String getPhotoUrl() {
            return iconUrl;
        }
    }
}
