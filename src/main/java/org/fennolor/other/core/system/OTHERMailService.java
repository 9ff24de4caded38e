/*
 * Contract for sending mail as plain text, from a FreeMarker template, or as HTML, with system
 * variants alongside the ordinary ones. The send methods carry Spring's @Async, so when async
 * processing is enabled and the call goes through the Spring proxy, they return before the mail is
 * sent.
 */
package org.fennolor.other.core.system;

import freemarker.template.Template;

import java.util.Map;

import org.springframework.scheduling.annotation.Async;

/**
 * other邮件服务
 * 
 */
public interface OTHERMailService {

	@Async
	public abstract void sendSystemMail(String receiver, String subject,String content);

	@Async
	public abstract void sendSystemMail(String receiver, String subject,
			Template template, Map<String, Object> modelAttributes);

	@Async
	public abstract void sendSystemMail(String receiver, String subject,
			Template template);

	@Async
	public abstract void sendMail(String receiver, String subject,
			String content);

	@Async
	public abstract void sendMail(String receiver, String subject,
			Template template);

	@Async
	public abstract void sendMail(String receiver, String subject,
			Template template, Map<String, Object> modelAttributes);

	@Async
	public abstract void sendHtmlMail(String receiver, String subject,
			Template template, Map<String, Object> modelAttributes);

	@Async
	public abstract void sendHtmlMail(String receiver, String subject,
			String content);
	
	/**
	 * Not asynchronous, so its answer comes back directly to the caller.
	 */
	public boolean isMailEnabled();
}
