/*
 * On the message bus ready event, registers four text responders on the bus: a ping reply, an
 * echo, the server time and a fixed list of rules.
 */
package org.fennolor.other.platform.mbus;

import org.fennolor.other.core.utils.OTHERRegexpUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.model.mbus.TextMessageObject;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class MessageBusPingService implements ApplicationListener<MessageBusReadyEvent> {

    /**
     * The rules responder sends these as three separate lines in one call.
     */
    private final String[] robotRules = new String[]{
        "1. A robot may not injure a human being or, through inaction, allow a human being to come to harm.",
        "2. A robot must obey any orders given to it by human beings, except where such orders would conflict with the First Law.",
        "3. A robot must protect its own existence as long as such protection does not conflict with the First or Second Law.",};

    @Override
    public void onApplicationEvent(final MessageBusReadyEvent event) {
        //PING PONG
        event.getMbus().respondText(OTHERRegexpUtils.convertJSPatternToJavaPattern("/PING$/i"), new MessageBusCallback() {

            @Override
            public void onMessage(final MessageAgent agent) {
                agent.send("PONG");
            }
        });
        //ECHO
        event.getMbus().respondText(OTHERRegexpUtils.convertJSPatternToJavaPattern("/ECHO (.*)$/i"), new MessageBusCallback() {

            @Override
            public void onMessage(final MessageAgent agent) {
                // Sends back match(1) of the incoming text message, tied to the (.*) capture
                // group; for example, "echo hi" yields "hi".
                agent.send(agent.getMessage(TextMessageObject.class).match(1));
            }
        });
        //TIME
        event.getMbus().respondText(OTHERRegexpUtils.convertJSPatternToJavaPattern("/TIME$/i"), new MessageBusCallback() {

            @Override
            public void onMessage(final MessageAgent agent) {
                agent.send("Server time is:" + OTHERStringUtils.getDefaultTimestampDisplay());
            }
        });
        //THREE LAWS
        event.getMbus().respondText(OTHERRegexpUtils.convertJSPatternToJavaPattern("/(what are )?the (three |3 )?(rules|laws)/i"),
                new MessageBusCallback() {

            @Override
            public void onMessage(MessageAgent agent) {
                agent.send(robotRules);
            }
        });
    }
}
