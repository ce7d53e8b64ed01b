package unnamed;

import lanvivel.commons.R;

/**
 * The person in a panic, their position and when it was taken, and a line about them worked out
 * on the phone (info).
 */
public class PanicDetails {
    private Double latitude;
    private Double longitude;
    private String timestamp;
    private User user;
    private transient String info;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * yyyy-MM-dd'T'HH:mm:ss.SSS'Z', UTC.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public User getUser() {
        return user;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * The picture shown until the person's photo is in.
     */
    public int getPhotoPlaceholder() {
        return R.drawable.profile_pic_default;
    }

    public static class User {
        private String name;
        private String photoUrl;

        public String getName() {
            return name;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }
    }
}
