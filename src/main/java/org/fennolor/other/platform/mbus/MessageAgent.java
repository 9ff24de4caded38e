package org.fennolor.other.platform.mbus;

import org.fennolor.other.model.mbus.AbstractMessageObject;
import org.fennolor.other.model.mbus.MessageUser;

/**
 * Message Bus agent. Since OTHER can wrap many MBus implementation, maybe we
 * should define some interface to describe these mbus implementation.
 *
 * Five types of messages, send, emote, reply, play and topic
 *
 */
public interface MessageAgent {

    /**
     * Each message kind is passed through to the adapter's method of the same name, together with
     * the agent's route.
     */
    void send(String... text);

    void emote(String... text);

    void reply(String... text);

    void play(String... text);

    /**
     * Unlike the other kinds, topic takes a single string.
     */
    void topic(String text);

    MessageUser getUser();

    <Tp extends AbstractMessageObject> Tp getMessage(Class<Tp> targetType);

}
