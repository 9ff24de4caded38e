/*
 * Contract for installing or removing the shared key-based SSH factory and for registering the
 * private key files it authenticates with.
 */
package org.fennolor.other.platform.vcs;

import java.io.File;

import org.fennolor.other.model.vcs.VCSException;

public interface VCSSecureSessionService {
    void enableSSHFactory() throws VCSException;
    void disableSSHFactory() throws VCSException;
    void addPrivateKey(final File pkfile) throws VCSException;
}
