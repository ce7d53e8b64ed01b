package lanvivel.commons.social.server;

/**
 * Told whether the server took the paired wallet.
 */
public interface IBleAddressUpdateCallback {

    void onSuccess();

    void onFailure();
}
