package org.fennolor.other.platform.mewchan;

/**
 * Plain int codes; the client's own status starts at IDLE. Reply tracking in call sets MewToSend
 * status to 1, 2 or 3 with its own meanings, not these names.
 */
public class KittyStatus {
    /**
     * when this mew is created,while not sent at present.
     */
    public static final int IDLE = 0;
    /**
     * when you send this mew to other domains,and you need it's response,mark as waiting.
     */
    public static final int WAITING = 1;
    /**
     * when you are processing a mew of others,and you need to reply.
     */
    public static final int WORKING = 2;
    /**
     * when you are waiting for other domains to send you something.
     */
    public static final int HELD = 3;

    /**
     * received the response and it is in time.
     */
    public static final int FOLLOWING = 4;
    /**
     * received the response but delay.
     */
    public static final int FOLLOWED = 5;
    /**
     * no response and exceed.
     */
    public static final int TIMEOUT = 6;

    public static final int RELEASED = 7;
}
