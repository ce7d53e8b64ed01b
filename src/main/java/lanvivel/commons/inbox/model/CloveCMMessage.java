package lanvivel.commons.inbox.model;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope of every push message: its type, its payload (a JSON text read again by type) and
 * the time it was sent (epoch ms; push data values are strings, so it arrives as a numeric string).
 */
public class CloveCMMessage {

    @SerializedName(value = "type")
    private CloveCMMessageTypes type;
    @SerializedName(value = "payload")
    private String payload;
    @SerializedName(value = "timestamp")
    private long timestamp;

    public CloveCMMessageTypes getType() {
        return type;
    }

    public void setType(CloveCMMessageTypes type) {
        this.type = type;
    }

    public String getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
