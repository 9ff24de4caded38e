/*
 * Per-key JGit SSH session factory: the constructor loads one private key into its own JSch, and
 * getJSch returns that instance with the user's known_hosts attached. The pipeline factory service
 * installs it globally and later replaces it.
 */
package org.fennolor.other.platform.vcs;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.model.vcs.VCSException;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.util.FS;

public class VCSSecureSessionPipelineFactory extends JschConfigSessionFactory {
    private final JSch jsch = new JSch();

    private File pkfile;

    public File getPkfile() {
        return pkfile;
    }

    /**
     * Throws VCSException for a nonexistent file; JSch load errors are logged and wrapped, and
     * pkfile is assigned only after the key has loaded.
     */
    public VCSSecureSessionPipelineFactory(final File pkfile) throws VCSException{
        if (!pkfile.exists()){
            throw new VCSException("pk file not exists");
        }
        else{
            try {
                jsch.removeAllIdentity();
                jsch.addIdentity(pkfile.getAbsolutePath());

                this.pkfile = pkfile;
            }
            catch (final JSchException e) {
                OTHERWebSystemInstance.log(e);
                throw new VCSException(e);
            }
        }
    }

    /**
     * No per-session configuration is applied.
     */
    @Override
    protected void configure(final OpenSshConfig.Host host, final Session session) {

    }

    /**
     * The same JSch is returned on every call, so all sessions from this factory authenticate with
     * the single loaded key.
     */
    @Override
    protected JSch getJSch(final OpenSshConfig.Host host, final FS fs) throws JSchException {
        final File home = fs.userHome();
        if (home != null) {
            final File knownHosts = new File(new File(home, ".ssh"), "known_hosts");
            if (knownHosts.isFile()) {
                jsch.setKnownHosts(knownHosts.getAbsolutePath());
            }
        }
        return jsch;
    }
}
