package lanvivel.commons.inbox.model;

/**
 * Payload of HEALTH_CHECK_MESSAGE: the server checks that pushes reach the device. It carries
 * nothing the app reads.
 */
public class CloveCMHealthCheckMessage {
}
