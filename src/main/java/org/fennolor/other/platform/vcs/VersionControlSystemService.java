/*
 * Extends the name-based gateway with operations that take a VCSRepository or a directory instead
 * of a name. It adds JGit-level helpers that build, initialize and commit file repositories and
 * update their server info. The JGit helpers declare a plain Exception, so callers must handle any
 * failure type.
 */
package org.fennolor.other.platform.vcs;

import java.io.File;

import org.fennolor.other.model.vcs.VCSRepository;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.storage.file.FileRepository;

public interface VersionControlSystemService extends VersionControlSystemServiceGateway{
    String getWebRepositoryFilePath(final VCSRepository repo, final String path);

    File addFileToRepository(final VCSRepository repo, final File file, final String path);
    void removeFileFromRepository(final VCSRepository repo, final String path);

    int updateRepository(final VCSRepository repo);

    File getFileFromRepository(final VCSRepository repo, final String path);

    FileRepository updateGitServerInfo(final File directory) throws Exception;

        int commitGitRepository(final Git git, final String reponame) throws Exception;

    FileRepository buildFileRepository(final File directory) throws Exception;

    Git initGitRepository(final File directory, final String message) throws Exception;
}
