/*
 * Tests mail sending against the GreenMail server from OTHERTestWebSystem.mail(). Received
 * messages stay on that server across tests, so each test uses its own receiver address. The
 * notification test instead counts the admin's messages before and after. Other tests cover the
 * install mail, plain, system, template and HTML mails, a skipped bad address, and templates read
 * from a directory.
 */
package org.fennolor.other.core.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.core.web.tmpl.OTHERTemplateService;
import org.fennolor.other.model.utils.TemplateInstance;
import org.fennolor.other.platform.server.ServerNotificationService;
import org.junit.Test;
import org.springframework.aop.framework.Advised;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;

public class OTHERMailServiceTest {

	/**
	 * Matches on the first recipient only. getAllRecipients throws the checked MessagingException,
	 * which is rethrown as IllegalStateException.
	 */
	private static MimeMessage[] mailTo(String receiver) {
		GreenMail mail = OTHERTestWebSystem.mail();
		java.util.List<MimeMessage> found = new java.util.ArrayList<MimeMessage>();
		for (MimeMessage message : mail.getReceivedMessages()) {
			try {
				if (message.getAllRecipients()[0].toString().equals(receiver)) {
					found.add(message);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return found.toArray(new MimeMessage[found.size()]);
	}

	@Test
	public void theInstallMailReachesTheAdmin() throws Exception {
		MimeMessage[] install = mailTo("admin@localhost.local");
		assertTrue(install.length > 0);
		assertTrue(GreenMailUtil.getBody(install[0]).contains("password"));
	}

	@Test
	public void mailIsSentWithContentAndTemplatesAndSkippedForBadReceivers() throws Exception {
		OTHERMailService service = OTHERTestWebSystem.bean(OTHERMailService.class);
		assertTrue(service.isMailEnabled());
		service.sendMail("plain@localhost.local", "plain", "hello there");
		service.sendSystemMail("system@localhost.local", "report", "system text");
		Template template = new Template("t", new StringReader("Hi ${name} from ${octx}"), new Configuration(Configuration.VERSION_2_3_32));
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("name", "Ann");
		service.sendMail("tmpl@localhost.local", "tmpl", template, model);
		service.sendHtmlMail("html@localhost.local", "html", "<b>bold</b>");
		// The malformed receiver must not raise an exception, and no message with subject "lost"
		// may arrive.
		service.sendMail("not-an-address", "lost", "nobody");

		assertTrue(GreenMailUtil.getBody(mailTo("plain@localhost.local")[0]).contains("hello there"));
		// Only the end of the subject is checked, so the system mail may put text before "report".
		assertTrue(mailTo("system@localhost.local")[0].getSubject().endsWith("report"));
		assertTrue(GreenMailUtil.getBody(mailTo("tmpl@localhost.local")[0]).contains("Hi Ann from http://localhost:18080"));
		assertTrue(GreenMailUtil.getBody(mailTo("html@localhost.local")[0]).contains("<b>bold</b>"));
		for (MimeMessage message : OTHERTestWebSystem.mail().getReceivedMessages()) {
			assertTrue(!"lost".equals(message.getSubject()));
		}
	}

	@Test
	public void notificationsReachTheAdminOutsideDebugMode() throws Exception {
		// The bean is a Spring AOP proxy, so its target is unwrapped to reach setDebugEnabled on
		// OTHERWebSystemInstance.
		OTHERWebSystemInstance system = (OTHERWebSystemInstance) ((Advised) OTHERTestWebSystem.bean(OTHERWebSystemService.class)).getTargetSource().getTarget();
		ServerNotificationService notification = OTHERTestWebSystem.bean(ServerNotificationService.class);
		int before = mailTo("admin@localhost.local").length;
		notification.notify("skipped in debug mode");
		// The test system runs in debug mode, so this notification must send nothing and the count
		// stays the same.
		assertEquals(before, mailTo("admin@localhost.local").length);
		system.setDebugEnabled(false);
		try {
			notification.notify("disk almost full");
		} finally {
			// Debug mode is turned back on even if notify throws, so the later tests run in the
			// same mode as before.
			system.setDebugEnabled(true);
		}
		MimeMessage[] after = mailTo("admin@localhost.local");
		// Exactly one new admin message, the one sent with debug mode off.
		assertEquals(before + 1, after.length);
		assertTrue(GreenMailUtil.getBody(after[after.length - 1]).contains("disk almost full"));
	}

	@Test
	public void templatesRenderFromTheirDirectory() throws Exception {
		File directory = new File("target/test-templates");
		// commons-io creates the missing directory. The template's $1 and $2 are filled by
		// position by the varargs tmpl call, and by key by the map call.
		FileUtils.writeStringToFile(new File(directory, "hello.ftl"), "${octx}: ${$1} and ${$2}", "UTF-8");
		OTHERTemplateService templates = OTHERTestWebSystem.bean(OTHERTemplateService.class);
		TemplateInstance instance = templates.getTemplateInstance(directory);
		assertEquals("http://localhost:18080: a and b", instance.tmpl("hello.ftl", "a", "b"));
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("$1", "x");
		model.put("$2", "y");
		assertEquals("http://localhost:18080: x and y", instance.tmpl("hello.ftl", model));
		// A directory that does not exist gives null, not an empty instance.
		assertEquals(null, templates.getTemplateInstance(new File("target/no-such-templates")));
	}
}
