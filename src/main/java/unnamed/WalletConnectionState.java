package unnamed;

/**
 * Bus event: the tracking service's link to the wallet changed to this state.
 */
public class WalletConnectionState {

    public enum ConnectionState {
        CONNECTED, DISCONNECTED, DISCOVERING_SERVICES
    }

    private final ConnectionState state;

    public WalletConnectionState(ConnectionState state) {
        this.state = state;
    }
}
