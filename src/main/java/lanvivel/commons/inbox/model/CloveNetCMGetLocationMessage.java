package lanvivel.commons.inbox.model;

/**
 * Payload of PANIC_GET_LOCATION_MESSAGE: the server asks for this device's location. It carries
 * nothing the app reads.
 */
public class CloveNetCMGetLocationMessage {
}
