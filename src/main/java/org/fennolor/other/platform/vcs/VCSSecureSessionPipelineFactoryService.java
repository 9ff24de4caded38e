/*
 * Contract for temporarily routing JGit's SSH connections through a single private key and then
 * restoring the previous factory.
 */
package org.fennolor.other.platform.vcs;

import java.io.File;

import org.fennolor.other.model.vcs.VCSException;

public interface VCSSecureSessionPipelineFactoryService {
    void activePipelineFactory(final File pkfile) throws VCSException;
    void releasePipelineFactory() throws VCSException;
}
