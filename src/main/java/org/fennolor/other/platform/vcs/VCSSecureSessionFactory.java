/*
 * Replaces JGit's process-wide SSH session factory with one that authenticates using a registry of
 * private key files. On the system-initialize event it records the previous factory and the JSch
 * StrictHostKeyChecking value, then installs itself if enabled. enableSSHFactory and
 * disableSSHFactory swap the global factory and persist the flag through the server environment
 * service. addPrivateKey adds keys to both the shared JSch and the path set, and getJSch hands out
 * either that shared instance or a fresh one rebuilt from the set. Disable restores the values
 * captured by the initialize event, so that event needs to have run first.
 */
package org.fennolor.other.platform.vcs;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.fennolor.other.core.system.OTHERWebSystemInitializeEvent;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.model.utils.ServerEnv;
import org.fennolor.other.model.vcs.VCSException;
import org.fennolor.other.platform.server.ServerEnvParamService;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.RemoteSession;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.util.FS;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("vcsSecureSessionService")
public class VCSSecureSessionFactory extends JschConfigSessionFactory implements ApplicationListener<OTHERWebSystemInitializeEvent>, VCSSecureSessionService {

    /**
     * Key of the global JSch config entry that is saved at initialization and written back by
     * disableSSHFactory.
     */
    public static final String strictHostKeyCheckingKey = "StrictHostKeyChecking";

    /**
     * Shared JSch handed to JGit when useGlobalSSH is set; after enable its identities match
     * privateKeySet.
     */
    private final JSch jsch = new JSch();
    private SshSessionFactory defaultSshSessionFactory;
    /**
     * StrictHostKeyChecking value captured at initialization so that disableSSHFactory can restore
     * it.
     */
    private String defaultStrictHostKeyChecking;

    /**
     * Bound from the server environment; when false, addPrivateKey rejects every key and
     * initialization leaves JGit's existing factory in place.
     */
    @ServerEnv(key = "other.core.vcs.enable_other_ssh_session_factory", defaultVal = "true")
    private boolean enabled = true;

    /**
     * Chooses between giving JGit the shared JSch on every call or building a fresh instance per
     * call.
     */
    @ServerEnv(key = "other.core.vcs.use_global_ssh_session", defaultVal = "true")
    private boolean useGlobalSSH = true;

    @Autowired
    private ServerEnvParamService serverEnvParamService;

    /**
     * Absolute paths of registered key files; addPrivateKey checks it to skip duplicates, and
     * resetJSCH replays it into a JSch instance.
     */
    private final Set<String> privateKeySet = new HashSet<>();

    /**
     * Called by JGit while setting up each connection; both branches load the user's
     * ~/.ssh/known_hosts when it exists, so host keys come from the same file either way.
     */
    @Override
    protected JSch getJSch(final OpenSshConfig.Host host, final FS fs) throws JSchException {
        if (useGlobalSSH){
            System.out.println("global jsch server");
            // Known hosts are reloaded on every call, so entries added to the file since the last
            // session are picked up.
            loadKnownHosts(jsch, fs);
            return jsch;
        }
        else{
            // a fresh instance loaded with every registered private key
            final JSch ssh = new JSch();
            System.out.println("new jsch server");
            // Any JSchException raised while loading a registered key propagates to JGit's session
            // setup.
            resetJSCH(ssh);
            loadKnownHosts(ssh, fs);
            return ssh;
        }
    }

    /**
     * Leaves the instance's host list unchanged when FS reports no home directory or the
     * known_hosts file is not a regular file.
     */
    private static void loadKnownHosts(final JSch theJSCH, final FS fs) throws JSchException {
        final File home = fs.userHome();
        if (home == null) {
            return;
        }
        final File knownHosts = new File(new File(home, ".ssh"), "known_hosts");
        if (knownHosts.isFile()) {
            theJSCH.setKnownHosts(knownHosts.getAbsolutePath());
        }
    }

    /**
     * Synchronized on this factory, so threads sharing the global instance open sessions one at a
     * time.
     */
    @Override
    public synchronized RemoteSession getSession(URIish uri, CredentialsProvider credentialsProvider, FS fs, int tms) throws TransportException {
        return super.getSession(uri, credentialsProvider, fs, tms);
    }

    /**
     * Empty override, so sessions get no per-host configuration beyond JGit's defaults.
     */
    @Override
    protected void configure(final OpenSshConfig.Host host, final Session session) {
    }

    /**
     * Clears and then re-adds, so the instance ends with exactly the registered keys; an exception
     * partway leaves it holding only the keys added before the failure.
     */
    public void resetJSCH(final JSch theJSCH) throws JSchException {
        theJSCH.removeAllIdentity();

        for (final String pk : privateKeySet) {
            theJSCH.addIdentity(pk);
        }
    }

    /**
     * Installs this object as JGit's global factory, then loads the registered keys into the
     * shared JSch, then records the enabled flag; JSch errors are logged and rethrown as
     * VCSException.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void enableSSHFactory() throws VCSException {
        try {
            JschConfigSessionFactory.setInstance(this);

            resetJSCH(jsch);

            serverEnvParamService.setEnvParam("other.core.vcs.enable_other_ssh_session_factory", "true");
        }
        catch (final JSchException ex) {
            OTHERWebSystemInstance.log(ex);
            throw new VCSException(ex);
        }
    }

    /**
     * Reverses enable: it drops every identity and registered path, restores the JSch config value
     * and factory captured at initialization, and persists the disabled flag.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void disableSSHFactory() throws VCSException {
        try {
            jsch.removeAllIdentity();
            privateKeySet.clear();

            JSch.setConfig(strictHostKeyCheckingKey, defaultStrictHostKeyChecking);
            JschConfigSessionFactory.setInstance(defaultSshSessionFactory);

            serverEnvParamService.setEnvParam("other.core.vcs.enable_other_ssh_session_factory", "false");
        }
        catch (final JSchException ex) {
            OTHERWebSystemInstance.log(ex);
            throw new VCSException(ex);
        }
    }

    /**
     * Captures JGit's current factory and the JSch setting before this class can replace them,
     * then enables if configured; failures are logged rather than thrown, so initialization
     * continues.
     */
    @Override
    public void onApplicationEvent(final OTHERWebSystemInitializeEvent otherWebSystemInitializeEvent) {
        try {
            defaultSshSessionFactory = JschConfigSessionFactory.getInstance();
            defaultStrictHostKeyChecking = JSch.getConfig(strictHostKeyCheckingKey);

            if (enabled) {
                enableSSHFactory();
            }
        }
        catch (final VCSException ex) {
            OTHERWebSystemInstance.log(ex);
        }
    }

    /**
     * Registering an already-known absolute path does nothing; a disabled service throws
     * NOT_ENABLED before the file is examined, and a nonexistent file throws KEY_NOT_EXISIS.
     */
    @Override
    public void addPrivateKey(final File pkfile) throws VCSException {
        if (enabled) {
            if (pkfile.exists()) {
                try {
                    if (!privateKeySet.contains(pkfile.getAbsolutePath())){
                        // The identity is added before the path is recorded, so a key that JSch
                        // rejects never enters the set.
                        jsch.addIdentity(pkfile.getAbsolutePath());
                        privateKeySet.add(pkfile.getAbsolutePath());
                    }
                }
                catch (final JSchException ex) {
                    OTHERWebSystemInstance.log(ex);
                    throw new VCSException(ex);
                }
            }
            else{
                throw new VCSException("KEY_NOT_EXISIS");
            }
        }
        else{
            throw new VCSException("NOT_ENABLED");
        }
    }
}
