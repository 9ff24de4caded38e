/*
 * Cleans up user state when the servlet container destroys an HTTP session: it finds the user
 * account service and the RPC driver by bean name in the web application context and calls
 * sessionExit on each in turn, ending the account's factory sessions before the RPC driver's own
 * cleanup.
 */
package org.fennolor.other.platform.user;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.fennolor.other.platform.rpc.OTHERRPCService;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A http Listener for other rpc container
 */
public class UserAccountSessionFactoryHttpListener implements HttpSessionListener {
    public void sessionCreated(HttpSessionEvent hse) {
    }


    public void sessionDestroyed(HttpSessionEvent hse) {
        ApplicationContext context = WebApplicationContextUtils
                .getWebApplicationContext(hse.getSession().getServletContext());

        OTHERRPCService otherRPCDriver = (OTHERRPCService) context
                .getBean("otherRPCDriver");

        UserAccountService userAccountService = (UserAccountService) context
                .getBean("userAccountService");

        // Factory sessions are ended first, while the HTTP session still holds them.
        userAccountService.sessionExit(hse.getSession());

        // invoke method when exit
        otherRPCDriver.sessionExit(hse.getSession());
    }
}
