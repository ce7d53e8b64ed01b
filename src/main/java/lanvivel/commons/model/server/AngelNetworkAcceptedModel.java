package lanvivel.commons.model.server;

import java.io.Serializable;

/**
 * An organisation of the guardian network that the user accepted, as listed in the user's profile.
 */
public class AngelNetworkAcceptedModel implements Serializable {
}
