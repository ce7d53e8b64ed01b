package lanvivel.commons.nearbydevices;

/**
 * Payload of PANIC_SCAN_NEAR_BY_DEVICE_MESSAGE: scan for devices near this one for the panic with
 * this code.
 */
public class CloveCMNearByUserMessage {
    private String panicCode;

    public String getPanicCode() {
        return panicCode;
    }
}
