/*
 * Carries the paired wallet's identity and version details as plain strings, each stored as given
 * by its own setter with no checks. There are no getters, so the values only leave through Gson
 * serialization, which by default leaves out any field never set. The JSON text it becomes is what
 * BleAddressUpdateService takes as its body.
 */
package lanvivel.commons.social.server;

/**
 * The paired wallet as it is registered with the server. Gson writes it under the field names.
 */
public class BleAddressUpdatePayload {
    private String bleAddress;
    /** "1" for the wallet */
    private String deviceType;
    private String deviceName;
    private String firmwareVersion;
    private String hardwareVersion;
    private String softwareVersion;
    private String modelNumber;
    private String serialNumber;

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
