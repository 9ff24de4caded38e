/*
 * Checks that the started test web system is fully set up: server info is present, the message
 * agent factory parameter and the admin account exist, the instance identifier has its host
 * prefix, and the ping page answers. It then polls until the server public key exists and compares
 * it with the key page. It logs the admin in with the password read from a file under WEB-INF.
 * Last, it swaps the static host address to check domain extraction and puts the old value back.
 */
package org.fennolor.other.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.model.server.OTHERWebServerInfo;
import org.fennolor.other.platform.server.ServerEnvParamService;
import org.fennolor.other.platform.user.UserAccountRegisterService;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class OTHERWebStartTest {

	@Test
	public void startInstallsTheServerAndServesTheGateway() throws Exception {
		OTHERWebSystemService system = OTHERTestWebSystem.bean(OTHERWebSystemService.class);
		assertTrue(system.isSystemInitComplete());
		OTHERWebServerInfo info = system.getLocalServerInfo();
		assertNotNull(info);
		assertEquals("org.fennolor.other.platform.mbus.DefaultMessageAgentFactory",
				OTHERTestWebSystem.bean(ServerEnvParamService.class).getEnvParamValue("core.mbus.agent_factory_class"));
		assertTrue(OTHERTestWebSystem.bean(UserAccountRegisterService.class).userAccountExists("admin@localhost.local"));
		assertTrue(system.getInstanceIdentifier().startsWith("localhost-"));
		assertEquals("SUCCESS", OTHERTestWebSystem.serve(OTHERTestWebSystem.request("GET", "/api/ping.jsp")).getContentAsString());
		// the key is made by the scheduled rotation that starts with the server
		for (int i = 0; i < 50 && system.getServerPublicKey() == null; i++) {
			Thread.sleep(100);
		}
		// The key page must return JSON whose m field is the modulus in lowercase hexadecimal, as
		// BigInteger.toString(16) prints it; if polling ended with no key, the comparison throws
		// NullPointerException instead of failing an assertion.
		JSONObject key = new JSONObject(OTHERTestWebSystem.serve(OTHERTestWebSystem.request("GET", "/api/getkey.jsp")).getContentAsString());
		assertEquals(system.getServerPublicKey().getModulus().toString(16), key.getString("m"));

		// the admin's password is kept in a file of its owner, not in the log
		File kept = new File(OTHERTestWebSystem.start().getServletContext().getRealPath("/WEB-INF"), "admin-password");
		assertTrue(kept.canRead());
		MockHttpServletRequest login = OTHERTestWebSystem.request("POST", "/api/ajax_login.jsp");
		login.addParameter("account", "admin@localhost.local");
		// The whole file content is sent as the password, so any trailing newline in the file
		// would become part of it.
		login.addParameter("password", FileUtils.readFileToString(kept, "UTF-8"));
		assertEquals("SUCCESS", new JSONObject(OTHERTestWebSystem.serve(login).getContentAsString()).getString("result"));

		// hostAddress is a static field shared by the whole system, so it is saved here and
		// restored in the finally block even if the assertion fails.
		String address = OTHERWebSystemInstance.hostAddress;
		OTHERWebSystemInstance.hostAddress = "https://secure.example:8443";
		try {
			assertEquals("secure.example", system.getHostDomainName());
		} finally {
			OTHERWebSystemInstance.hostAddress = address;
		}
	}
}
