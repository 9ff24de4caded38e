/*
 * Declares per-client request throttling and captcha checking for servlet requests. Accesses are
 * recorded per client IP and service name, counted within a time window, and cleared. Captcha
 * images are written to the response while their answers stay in the HTTP session under a
 * caller-chosen ID, so a later validity check must come from the same session with the same ID.
 */
package org.fennolor.other.platform.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ServerAccessService {
	
	public void access(HttpServletRequest request, String service);
	
	public void clearAccess(HttpServletRequest request, String service);
	
	public void clearAccess(HttpServletRequest request, String service, long timeDiff);
	
	public boolean checkAccessExceeds(HttpServletRequest request, String service, int times);
	
	/**
	 * The single timediff form counts accesses from that many milliseconds ago up to now.
	 */
	public boolean checkAccessExceeds(HttpServletRequest request, String service, int times, long timediff);
	
	public boolean checkAccessExceeds(HttpServletRequest request, String service, int times, long timediffFrom, long timediffTo);
	
	public void imageCaptchaHttpRequest(HttpServletRequest request, HttpServletResponse response, String id, int height, String format) throws Exception;
	
	public void imageCaptchaHttpRequest(HttpServletRequest request, HttpServletResponse response, String id, int height) throws Exception;
	
	public void imageCaptchaHttpRequest(HttpServletRequest request, HttpServletResponse response, String id) throws Exception;
	
	public boolean isCaptchaValid(HttpServletRequest request, String id, String test);
	
	public boolean isCaptchaValid(HttpServletRequest request, String id, String test, int timeout);
	
	public boolean isCaptchaValid(HttpServletRequest request, String test);

}
