package lanvivel.commons.inbox.model;

/**
 * The panic with this code has ended: pushed by the server (PANIC_END_MESSAGE) and posted on the
 * bus by a panic screen that ends it.
 */
public class CloveCMPanicEndMessage {
    private String panicCode;

    public CloveCMPanicEndMessage(String panicCode) {
        this.panicCode = panicCode;
    }
}
