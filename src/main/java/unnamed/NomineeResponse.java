package unnamed;

import java.util.ArrayList;

/**
 * What a panic's list shows: the person in panic (NomineeDetails) and the people answering.
 */
public interface NomineeResponse {
    ArrayList<Nominee> getNominees();

    NomineeDetails getUserDetails();
}
