/*
 * Spring mail service that looks up a JavaMailSender when the application context is set and
 * records in mailEnabled whether one was found. Template methods add the host address to the model
 * under "octx", apply the system charset and date formats to the template, render it to a string
 * and hand it to the plain-text methods, which all end in the private sendMail with a system flag.
 * The HTML methods instead build the message inside a MimeMessagePreparator and send it directly.
 * Most failures are logged through OTHERWebSystemInstance rather than thrown.
 */
package org.fennolor.other.core.system;

import freemarker.template.Template;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.fennolor.other.core.utils.OTHERRegexpUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

/**
 * 邮件服务实现
 * 
 */
@Service("otherMailService")
public class OTHERMailServiceImpl implements OTHERMailService,
		ApplicationContextAware,
		ApplicationListener<OTHERWebSystemInitializeEvent> {

	/**
	 * 邮件发送代理
	 */
	private JavaMailSender mailSender;

	/**
	 * Injected lazily, so a proxy stands in until first use; it supplies the charset, date
	 * formats, debug flag and admin sender address.
	 */
	@Autowired
	@Lazy
	private OTHERWebSystemService otherWebSystem;

	/**
	 * Spring应用上下文
	 */
	private ApplicationContext ac;

	/**
	 * 邮件是否启用
	 */
	private boolean mailEnabled = false;
	
	/**
	 * Optional display name for the From header; when empty, only the admin address is used.
	 */
	private String systemMailSendUserName;
	
	public String getSystemMailSendUserName() {
		return systemMailSendUserName;
	}

	public void setSystemMailSendUserName(String systemMailSendUserName) {
		this.systemMailSendUserName = systemMailSendUserName;
	}

	public boolean isMailEnabled() {
		return mailEnabled;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		// Lookup order: the bean named mailSender first, then any single bean of type
		// JavaMailSender; mailEnabled ends true only if one of them is found.
		this.ac = applicationContext;
		try {
			mailSender = ac.getBean("mailSender", JavaMailSender.class);
			this.mailEnabled = true;
		} catch (Throwable t) {
			this.mailEnabled = false;
			OTHERWebSystemInstance
					.log("default mail sender is not found : " + t.getMessage());
			try {
				// Lookup by type fails when there are no matching beans or more than one, which
				// leaves mail disabled.
				mailSender = ac.getBean(JavaMailSender.class);
				this.mailEnabled = true;
			} catch (Throwable t1) {
				this.mailEnabled = false;
				OTHERWebSystemInstance
						.log("no mail sender is found : " + t1.getMessage());
			}
		}
	}

	@Override
	@Async
	public synchronized void sendSystemMail(String receiver, String subject,
			Template template, Map<String, Object> modelAttributes) {
		// A null model is replaced so the put below cannot fail; a non-null caller map is changed
		// in place by that put.
		if (modelAttributes == null) {
			modelAttributes = new HashMap<String, Object>();
		}
		modelAttributes.put("octx", OTHERWebSystemInstance.hostAddress);
		try {
			// The Template passed in is modified here and keeps these system defaults after the
			// call.
			template.setEncoding(otherWebSystem.getDefaultCharset());
			template.setDateFormat(otherWebSystem.getDefaultDateFormat());
			template.setDateTimeFormat(otherWebSystem.getDefaultTimeFormat());
			String content = FreeMarkerTemplateUtils
					.processTemplateIntoString(template, modelAttributes);
			// Called through this, not the Spring proxy, so the nested call runs in the current
			// thread instead of being queued again, and it re-enters the lock this thread already
			// holds.
			this.sendSystemMail(receiver, subject, content);
		} catch (Exception ex) {
			// Rendering and sending errors are logged and not passed to the caller.
			OTHERWebSystemInstance.log(ex);
		}
	}

	@Override
	@Async
	public synchronized void sendSystemMail(String receiver, String subject,
			Template template) {
		this.sendSystemMail(receiver, subject, template, null);
	}

	@Override
	@Async
	public synchronized void sendSystemMail(String receiver, String subject,
			String content) {
		// system=true turns on the debug subject prefix in the private sendMail.
		this.sendMail(receiver, subject, content, true);
	}

	@Override
	@Async
	public synchronized void sendMail(String receiver, String subject,
			Template template, Map<String, Object> modelAttributes) {
		if (modelAttributes == null) {
			modelAttributes = new HashMap<String, Object>();
		}
		modelAttributes.put("octx", OTHERWebSystemInstance.hostAddress);
		try {
			template.setEncoding(otherWebSystem.getDefaultCharset());
			template.setDateFormat(otherWebSystem.getDefaultDateFormat());
			template.setDateTimeFormat(otherWebSystem.getDefaultTimeFormat());
			String content = FreeMarkerTemplateUtils
					.processTemplateIntoString(template, modelAttributes);
			this.sendMail(receiver, subject, content);
		} catch (Exception ex) {
			OTHERWebSystemInstance.log(ex);
		}
	}

	@Override
	@Async
	public synchronized void sendMail(String receiver, String subject,
			Template template) {
		this.sendMail(receiver, subject, template, null);
	}

	@Override
	@Async
	public synchronized void sendMail(String receiver, String subject,
			String content) {
		// system=false: the subject is used unchanged.
		this.sendMail(receiver, subject, content, false);
	}

	/**
	 * Silently sends nothing unless a sender exists, mail is enabled and the receiver passes
	 * OTHERRegexpUtils.isEmail; it shares the instance lock with the public methods, so sends on
	 * this instance run one at a time.
	 */
	private synchronized void sendMail(String receiver, String subject,
			String content, boolean system) {
		try {
			if (mailSender != null && isMailEnabled()
					&& OTHERRegexpUtils.isEmail(receiver)) {
				MimeMessage sm = mailSender.createMimeMessage();
				// true requests a multipart message, encoded with the system's default charset.
				MimeMessageHelper messageHelper = new MimeMessageHelper(sm,
						true, otherWebSystem.getDefaultCharset());
				if (system) {
					// In debug mode a system subject is prefixed with the send time and host, e.g.
					// subject Alert becomes [timestamp][hostAddress]Alert.
					if (otherWebSystem.isDebugEnabled()) {
						messageHelper.setSubject("["
								+ OTHERStringUtils
										.getDefaultTimestampDisplay(new Date())
								+ "]" + "[" + OTHERWebSystemInstance.hostAddress
								+ "]" + subject);
					} else {
						messageHelper.setSubject(subject);
					}
				} else {
					messageHelper.setSubject(subject);
				}
				// setText without an html flag sends the content as plain text.
				messageHelper.setText(content);
				// From is always the admin address; the display name is added only when
				// systemMailSendUserName is set.
				if (OTHERStringUtils.isEmpty(this.systemMailSendUserName)) {
					messageHelper.setFrom(otherWebSystem.getAdminMailAddress());
				} else {
					messageHelper.setFrom(otherWebSystem.getAdminMailAddress(), this.systemMailSendUserName);
				}
				messageHelper.setTo(receiver);
				messageHelper.setSentDate(new Date());
				mailSender.send(sm);
			}
		} catch (Exception ex) {
			OTHERWebSystemInstance.log(ex);
		}
	}

	@Override
	public void onApplicationEvent(OTHERWebSystemInitializeEvent event) {
		// Only logs the outcome of the lookup made when the context was set; it does not repeat
		// the lookup.
		if (mailEnabled) {
			OTHERWebSystemInstance.log("mail sender is enabled");
		} else {
			OTHERWebSystemInstance.log("mail sender is disabled");
		}
	}

	@Async
	@Override
	public void sendHtmlMail(final String receiver, final String subject,
			final Template template, final Map<String, Object> modelAttributes) {
		// The message is built inside prepare, which Spring calls during send, so rendering errors
		// surface from send and reach the catch below.
		try {
			template.setEncoding(otherWebSystem.getDefaultCharset());
			template.setDateFormat(otherWebSystem.getDefaultDateFormat());
			template.setDateTimeFormat(otherWebSystem.getDefaultTimeFormat());
			mailSender.send(new MimeMessagePreparator() {
				@Override
				public void prepare(MimeMessage mimeMessage) throws Exception {
					MimeMessageHelper message = new MimeMessageHelper(
							mimeMessage);
					message.setSubject(subject);
					if (OTHERStringUtils.isEmpty(OTHERMailServiceImpl.this.systemMailSendUserName)) {
						message.setFrom(new InternetAddress(otherWebSystem
								.getAdminMailAddress()));
					} else {
						message.setFrom(new InternetAddress(otherWebSystem
								.getAdminMailAddress(), OTHERMailServiceImpl.this.systemMailSendUserName));
					}
					String text = null;
					message.setTo(new InternetAddress(receiver));
					// "octx" is added only when the caller passes a model; a null model renders
					// with a fresh empty map that lacks it.
					if (modelAttributes == null) {
						text = FreeMarkerTemplateUtils
								.processTemplateIntoString(template,
										new HashMap<String, Object>());
					} else {
						modelAttributes.put("octx",
								OTHERWebSystemInstance.hostAddress);
						text = FreeMarkerTemplateUtils
								.processTemplateIntoString(template,
										modelAttributes);
					}
					// true marks the body as HTML.
					message.setText(text, true);
				}
			});
		} catch (Exception ex) {
			OTHERWebSystemInstance.log(ex);
		}
	}

	@Async
	@Override
	public void sendHtmlMail(final String receiver, final String subject,
			final String content) {
		// There is no try/catch here, so errors from building or sending the message propagate out
		// of this method instead of being logged.
		mailSender.send(new MimeMessagePreparator() {
			@Override
			public void prepare(MimeMessage mimeMessage) throws Exception {
				MimeMessageHelper message = new MimeMessageHelper(mimeMessage);
				message.setSubject(subject);
				if (OTHERStringUtils.isEmpty(OTHERMailServiceImpl.this.systemMailSendUserName)) {
					message.setFrom(new InternetAddress(otherWebSystem.getAdminMailAddress()));
				} else {
					message.setFrom(new InternetAddress(otherWebSystem.getAdminMailAddress(), OTHERMailServiceImpl.this.systemMailSendUserName));
				}
				message.setTo(new InternetAddress(receiver));
				message.setText(content, true);
			}
		});
	}
}
