package unnamed;

/**
 * The person in panic as a panic's list shows them: name and picture, and a description.
 */
public interface NomineeDetails {
    Profile getProfile();

    String getDescription();

    interface Profile {
        String getName();

        String getPhotoUrl();
    }
}
