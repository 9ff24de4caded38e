/*
 * Checks the SSH session factory bean that is installed as JGit's global SshSessionFactory. Keys
 * added through the service land in the factory's JSch identities. Disabling installs a different
 * global factory, clears the identities and makes addPrivateKey fail with NOT_ENABLED; enabling
 * puts the same factory back. The pipeline factory service installs a factory that holds one key
 * file and removes it on release. The global factory is shared by the whole JVM, so re-enabling
 * happens in a finally block.
 */
package org.fennolor.other.platform.vcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.jgit.transport.SshSessionFactory;
import org.fennolor.other.OTHERTestWebSystem;
import org.fennolor.other.model.vcs.VCSException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.aop.framework.Advised;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

public class OTHERSecureSessionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File key(String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		// Each call writes a fresh 2048-bit RSA private key into the temporary folder.
		KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		pair.writePrivateKey(file.getAbsolutePath());
		return file;
	}

	@Test
	public void theSshFactoryIsInstalledWithItsKeysAndRestored() throws Exception {
		VCSSecureSessionService ssh = (VCSSecureSessionService) OTHERTestWebSystem.start().getBean("vcsSecureSessionService");
		// The bean is a Spring AOP proxy; its target is the object that must be the installed
		// global factory.
		Object factory = ((Advised) ssh).getTargetSource().getTarget();
		assertSame(factory, SshSessionFactory.getInstance());
		ssh.addPrivateKey(key("id_one"));
		// The private jsch field is read by reflection to count identities, so renaming that field
		// breaks the test.
		Field jschField = factory.getClass().getDeclaredField("jsch");
		jschField.setAccessible(true);
		assertEquals(1, ((JSch) jschField.get(factory)).getIdentityNames().size());

		ssh.disableSSHFactory();
		try {
			assertNotSame(factory, SshSessionFactory.getInstance());
			assertEquals(0, ((JSch) jschField.get(factory)).getIdentityNames().size());
			try {
				ssh.addPrivateKey(key("id_two"));
				fail("keys need the factory");
			} catch (VCSException expected) {
				assertEquals("NOT_ENABLED", expected.getMessage());
			}
		} finally {
			// Re-enabling in finally keeps the global factory in place for later tests even when
			// an assertion fails.
			ssh.enableSSHFactory();
		}
		assertSame(factory, SshSessionFactory.getInstance());

		VCSSecureSessionPipelineFactoryService pipeline = (VCSSecureSessionPipelineFactoryService) OTHERTestWebSystem.start()
				.getBean("vcsSecureSessionPipelineFactoryService");
		SshSessionFactory before = SshSessionFactory.getInstance();
		File pipelineKey = key("id_pipeline");
		pipeline.activePipelineFactory(pipelineKey);
		assertTrue(SshSessionFactory.getInstance() instanceof VCSSecureSessionPipelineFactory);
		// The installed pipeline factory must hold exactly the key file it was given.
		assertEquals(pipelineKey, ((VCSSecureSessionPipelineFactory) SshSessionFactory.getInstance()).getPkfile());
		pipeline.releasePipelineFactory();
		assertNotSame(before.getClass(), VCSSecureSessionPipelineFactory.class);
		assertTrue(!(SshSessionFactory.getInstance() instanceof VCSSecureSessionPipelineFactory));
	}
}
