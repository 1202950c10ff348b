package eu.talvirix.sink;

/**
 * <p>Interface class for all callbacks how to react on certain events</p>
 */
public interface SinkCallback {

    /**
     * <p>
     *     This callback is called once the event was successful
     * </p>
     */
    void onSuccess();

    /**
     * <p>
     *     Gets called if the event was not successful
     * </p>
     */
    void onFailure();

}
