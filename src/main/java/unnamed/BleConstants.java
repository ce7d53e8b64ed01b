package unnamed;

import java.util.UUID;

/**
 * Bluetooth constants.
 */
public class BleConstants {
    /**
     * The Serial Port Profile's service record, for RFCOMM sockets.
     */
    public static final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
