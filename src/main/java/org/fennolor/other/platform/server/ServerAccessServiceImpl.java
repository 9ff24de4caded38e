/*
 * Implements throttling by storing one ServerAccessAction row per access call, keyed by client IP,
 * service name and millisecond timestamp, then counting or deleting rows in a window relative to
 * the current clock. Requests whose IP resolves empty are neither recorded nor counted, so they
 * never exceed a limit. imageCaptchaHttpRequest puts a lowercased answer and its creation Date
 * into the session under the given ID. isCaptchaValid reads both back, enforces the timeout and
 * removes them after a correct answer.
 */
package org.fennolor.other.platform.server;

import java.awt.image.BufferedImage;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;

import nl.captcha.Captcha;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.model.server.ServerAccessAction;
import org.fennolor.other.model.utils.ServerEnv;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("serverAccessService")
public class ServerAccessServiceImpl implements ServerAccessService {
	
	/**
	 * Session key prefixes; the captcha ID is appended, so each ID has its own answer and
	 * timestamp, and a new image for the same ID replaces both.
	 */
	private static final String CAPTCHA_CHECK_TEXT_DOMAIN = "org.fennolor.other.captcha.text.";
	
	private static final String CAPTCHA_CHECK_DATE_DOMAIN = "org.fennolor.other.captcha.date.";
	
	private static final int DEFAULT_CAPTCHA_IMAGE_HEIGHT = 50;
	
	private static final String DEFAULT_CAPTCHA_IMAGE_FORMAT = "png";
	
	
	/**
	 * Timeout in milliseconds used by the three-argument isCaptchaValid; the field starts at
	 * 60000, and the annotation names an environment key with its own default.
	 */
	@ServerEnv(key="other.core.access.default_captcha_check_timeout", defaultVal="43200000")
	private int defaultCaptchaCheckTimeout = 60000;
	
	@Autowired
	private CommonDao<ServerAccessAction> serverAccessActionDao;
	
	@Override
	public void imageCaptchaHttpRequest(HttpServletRequest request, HttpServletResponse response, String id) throws Exception {
		imageCaptchaHttpRequest(request, response, id, DEFAULT_CAPTCHA_IMAGE_HEIGHT, DEFAULT_CAPTCHA_IMAGE_FORMAT);
	}
	
	@Override
	public void imageCaptchaHttpRequest(HttpServletRequest request, HttpServletResponse response, String id, int height) throws Exception {
		imageCaptchaHttpRequest(request, response, id, height, DEFAULT_CAPTCHA_IMAGE_FORMAT);
	}

	@Override
	public void imageCaptchaHttpRequest(HttpServletRequest request, HttpServletResponse response, String id, int height, String format) throws Exception{
		if(OTHERStringUtils.isEmpty(id)){
			throw new Exception("ID IS NULL");
		}
		// A height of 0 falls back to 50 pixels; the image is always built at 140 by 50 and only
		// scaled to the requested height on output.
		if(height == 0){
			height = DEFAULT_CAPTCHA_IMAGE_HEIGHT;
		}
		Date now = new Date();
		Captcha captcha = new Captcha.Builder(140, DEFAULT_CAPTCHA_IMAGE_HEIGHT).addText().addNoise().addBackground().build();
		// The session is touched before anything is written, since the servlet API does not allow
		// creating a session once the response is committed.
		request.getSession().setAttribute(CAPTCHA_CHECK_DATE_DOMAIN + id, now);
		request.getSession().setAttribute(CAPTCHA_CHECK_TEXT_DOMAIN + id, captcha.getAnswer().toLowerCase());
		response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setContentType("image/" + format);
		Thumbnails.of(new BufferedImage[]{captcha.getImage()}).height(height).outputFormat(format).toOutputStream(response.getOutputStream());
	}

	@Override
	public boolean isCaptchaValid(HttpServletRequest request, String id, String test) {
		return isCaptchaValid(request, id, test, defaultCaptchaCheckTimeout);
	}
	
	@Override
	public boolean isCaptchaValid(HttpServletRequest request, String id, String test, int timeout){
		long now = new Date().getTime();
		Object cdate_object = request.getSession().getAttribute(CAPTCHA_CHECK_DATE_DOMAIN + id);
		Object ctext_object = request.getSession().getAttribute(CAPTCHA_CHECK_TEXT_DOMAIN + id);
		// Missing attributes, a non-Date timestamp, an empty stored answer or an empty guess all
		// fail without changing the session.
		if(cdate_object == null || ctext_object == null || !(cdate_object instanceof Date) || OTHERStringUtils.isEmpty(ctext_object.toString()) || OTHERStringUtils.isEmpty(test)){
			return false;
		}
		Date cdate = (Date) cdate_object;
		// With a 60000 ms timeout, a captcha made at t is accepted at t+59999 but rejected at
		// t+60000.
		if(now - cdate.getTime() >= timeout){
			return false;
		}
		// Case is ignored on both sides; only a match removes the attributes, so wrong guesses may
		// be retried until the timeout, and a right answer cannot be reused.
		if(ctext_object.toString().toLowerCase().equals(test.toLowerCase())){
			request.getSession().removeAttribute(CAPTCHA_CHECK_DATE_DOMAIN + id);
			request.getSession().removeAttribute(CAPTCHA_CHECK_TEXT_DOMAIN + id);
			return true;
		}else{
			return false;
		}
	}

	@Override
	public boolean isCaptchaValid(HttpServletRequest request, String test){
		// Uses the session ID as the captcha ID, so it only matches images requested with that
		// same ID.
		return isCaptchaValid(request, request.getSession().getId(), test);
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public void access(HttpServletRequest request, String service){
		String ipaddress = OTHERWebUtils.getIpAddr(request);
		if(OTHERStringUtils.isNotEmpty(ipaddress)){
			ServerAccessAction accessAction = new ServerAccessAction();
			accessAction.setAccessTimestamp(System.currentTimeMillis());
			accessAction.setAccessService(service);
			accessAction.setAccessIP(ipaddress);
			serverAccessActionDao.addObject(accessAction);
		}
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public void clearAccess(HttpServletRequest request, String service) {
		// A difference of 0 deletes every row for this IP and service up to now; with 3600000,
		// only rows at least an hour old go.
		clearAccess(request, service, 0);
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public void clearAccess(HttpServletRequest request, String service, long timeDiff) {
		String ipaddress = OTHERWebUtils.getIpAddr(request);
		if(OTHERStringUtils.isNotEmpty(ipaddress)){
			serverAccessActionDao.removeAll("accessIP = ? and accessService = ? and accessTimestamp <= ?", ipaddress, service, System.currentTimeMillis() - timeDiff);
		}
	}
	
	@Override
	public boolean checkAccessExceeds(HttpServletRequest request, String service, int times) {
		// every stored access counts: the window reaches back to the epoch
		return checkAccessExceeds(request, service, times, System.currentTimeMillis(), 0);
	}

	@Override
	public boolean checkAccessExceeds(HttpServletRequest request, String service, int times, long timediff) {
		// With timediff 60000 and times 5, the sixth access within the last minute returns true.
		return checkAccessExceeds(request, service, times, 0, timediff);
	}

	@Override
	public boolean checkAccessExceeds(HttpServletRequest request, String service, int times, long timediffFrom, long timediffTo) {
		String ipaddress = OTHERWebUtils.getIpAddr(request);
		if(OTHERStringUtils.isNotEmpty(ipaddress)){
			// the larger time difference gives the lower timestamp bound
			if(timediffFrom > timediffTo){
				// The count must strictly exceed times, and both bounds are inclusive; (60000, 0)
				// and (0, 60000) cover the same last minute.
				return serverAccessActionDao.count("accessIP = ? and accessService = ? and accessTimestamp >= ? and accessTimestamp <= ?", ipaddress, service, System.currentTimeMillis() - timediffFrom, System.currentTimeMillis() - timediffTo) > times;
			}else{
				return serverAccessActionDao.count("accessIP = ? and accessService = ? and accessTimestamp >= ? and accessTimestamp <= ?", ipaddress, service, System.currentTimeMillis() - timediffTo, System.currentTimeMillis() - timediffFrom) > times;
			}
			
		}else{
			return false;
		}
	}

	

}
