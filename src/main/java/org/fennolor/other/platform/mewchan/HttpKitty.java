package org.fennolor.other.platform.mewchan;

import org.fennolor.other.core.events.EventEmitter;

/**
 * Contract for a polling messaging client: connect starts the background work and disconnect stops
 * it.
 */
public interface HttpKitty {
    void connect();

    void disconnect();

    /**
     * Event names for addListener. The client's disconnect emits the CONNECTION_DISCONNECT value.
     */
    String CONNECTION_RESET = "connection.reset";
    String CONNECTION_AMEND = "connection.amend";
    String CONNECTION_DISCONNECT = "connection.disconnected";

    /**
     * when there is a mew coming,the kitty will call the callback and called by the callback
     *
     * @param from     watched domains
     * @param mews     watched mews
     * @param callback callback
     */
    void heard(String from, String mews, KittyCallback callback);


    /**
     * pass an object annotated with OTHERRPCController,then its methods answer the rpc calls of the given domains
     *
     * @param from    watched domains
     * @param invoker the controller object
     */
    void invoke(String from, Object invoker);

    /**
     * The call variants block until a reply arrives or the wait times out. The mew variants only
     * queue a message and return it.
     */
    Object call(Object play, String usage, Object content, MewOptions options) throws Exception;

    Object call(String usage, Object content) throws Exception;

    Object call(String usage, Object content, MewOptions options) throws Exception;

    MewToSend mew(Object play, String usage, Object content, MewOptions options)throws Exception;

    MewToSend mew(String usage, Object content) throws Exception;

    MewToSend mew(String usage, Object content, MewOptions options) throws Exception;

    EventEmitter addListener(String eventName, EventEmitter.Listener<HttpKitty> listener);

}
