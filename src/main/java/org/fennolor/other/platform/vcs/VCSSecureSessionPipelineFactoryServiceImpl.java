/*
 * Swaps JGit's global SSH factory to a one-key factory and back, using the factory present at
 * construction as both the lock and the restore target. activePipelineFactory installs a new
 * factory when none is active; if a different key is active, it blocks until
 * releasePipelineFactory restores the original and notifies waiters.
 */
package org.fennolor.other.platform.vcs;

import java.io.File;

import org.fennolor.other.model.vcs.VCSException;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.springframework.stereotype.Service;

@Service("vcsSecureSessionPipelineFactoryService")
public class VCSSecureSessionPipelineFactoryServiceImpl implements VCSSecureSessionPipelineFactoryService {
    /**
     * Captured when this bean is constructed; every release reinstates it.
     */
    private final SshSessionFactory currentSessionFactory = SshSessionFactory.getInstance();
    private VCSSecureSessionPipelineFactory vcsSessionFactory;

    @Override
    public void activePipelineFactory(final File pkfile) throws VCSException {
        synchronized (currentSessionFactory) {
            if (vcsSessionFactory == null) {
                vcsSessionFactory = new VCSSecureSessionPipelineFactory(pkfile);
                SshSessionFactory.setInstance(vcsSessionFactory);
            }
            else{
                // another key is active; wait until it is released
                if (!vcsSessionFactory.getPkfile().equals(pkfile)) {
                    try {
                        currentSessionFactory.wait();
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void releasePipelineFactory() throws VCSException {
        synchronized (currentSessionFactory) {
            SshSessionFactory.setInstance(currentSessionFactory);
            vcsSessionFactory = null;
            currentSessionFactory.notifyAll();
        }
    }
}
