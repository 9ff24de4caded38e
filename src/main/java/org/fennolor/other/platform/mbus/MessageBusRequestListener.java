/*
 * Servlet listener that, when a request to the timeline gateway page ends, removes the user's
 * session token from the timeline service. All other requests are ignored.
 */
package org.fennolor.other.platform.mbus;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.model.user.UserSessionSupport;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class MessageBusRequestListener implements ServletRequestListener {

    @Override
    public void requestDestroyed(ServletRequestEvent sre) {
        final ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(sre.getServletContext());
        final HttpServletRequest request = (HttpServletRequest) sre.getServletRequest();
        // This is an exact string match on context path plus page path, so a different path, even
        // one with an extra trailing slash, skips the cleanup.
        if (request.getRequestURI().equals(
                sre.getServletContext().getContextPath() + "/gateway/api/timeline.jsp")) {//completely close
            // getSession() creates a session if none exists; in that case the attribute is absent
            // and nothing is removed.
            final Object tsession = request.getSession().getAttribute(MessageBusSessionBeanFactory.SESSION_DOMAIN);
            if (tsession instanceof UserSessionSupport) {
                // The timeline service is fetched by bean name from the web application context on
                // each matching request.
                final MessageBusTimelineService webim = (MessageBusTimelineService) context.getBean("messageBusTimelineService");
                webim.removeSession(((UserSessionSupport) tsession).getToken());
            }
        }
    }

    @Override
    public void requestInitialized(ServletRequestEvent sre) {
    }
}
