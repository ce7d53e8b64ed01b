package lanvivel.commons.model.server;

import java.io.Serializable;

/**
 * An organisation of the guardian network that the user belongs to, as listed in the user's profile.
 */
public class AngelNetworkBelongsToModel implements Serializable {
}
