/*
 * Binds a message bus adapter to one route, so handlers can answer without passing routing data.
 * Each output method forwards its text to the matching adapter method together with the stored
 * route. getUser and getMessage read straight from that route.
 */
package org.fennolor.other.platform.mbus;

import org.fennolor.other.model.mbus.AbstractMessageObject;
import org.fennolor.other.model.mbus.MessageRouteInfo;
import org.fennolor.other.model.mbus.MessageUser;

public class DefaultMessageAgent implements MessageAgent {

    private MessageBusAdapter adapter;
    private MessageRouteInfo routeInfo;

    public DefaultMessageAgent(MessageBusAdapter adapter, MessageRouteInfo routeInfo) {
        this.routeInfo = routeInfo;
        this.adapter = adapter;
    }

    @Override
    public void send(String... text) {
        // Varargs text is passed on as an array, so several lines reach the adapter in one call.
        adapter.send(routeInfo, text);
    }

    @Override
    public void emote(String... text) {
        adapter.emote(routeInfo, text);
    }

    @Override
    public void reply(String... text) {
        adapter.reply(routeInfo, text);
    }

    @Override
    public void play(String... text) {
        adapter.play(routeInfo, text);
    }

    @Override
    public void topic(String text) {
        adapter.topic(routeInfo, text);
    }

    @Override
    public MessageUser getUser() {
        return routeInfo.getUser();
    }

    @Override
    public <Tp extends AbstractMessageObject> Tp getMessage(Class<Tp> targetType) {
        return routeInfo.getMessage(targetType);
    }
}
