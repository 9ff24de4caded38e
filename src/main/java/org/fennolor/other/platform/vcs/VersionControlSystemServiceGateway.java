/*
 * Name-based entry points for repository handling: local repositories are addressed by name,
 * remote ones by server and name, and packing returns VCSPackageInfo.
 */
package org.fennolor.other.platform.vcs;

import java.io.File;
import java.util.List;

import org.fennolor.other.model.vcs.VCSException;
import org.fennolor.other.model.vcs.VCSRepository;

public interface VersionControlSystemServiceGateway {
    /**
     * Interface constant, implicitly public static final, holding the WEB-INF-relative path under
     * which local repositories live.
     */
    String localvcsDirectoryPathPrefix = "/WEB-INF/vcs/repositories";

    void updateRepositories();

    /**
     * Local operations take a repository name. Remote ones take the server and the repository name.
     */
    VCSRepository createLocalRepository(final String name) throws VCSException;
    VCSRepository getRemoteRepository(final String server, final String name);
    VCSRepository getLocalRepository(final String name);
    VCSRepository getRepositoryFromServer(final String server, final String name) throws VCSException;
    VCSRepository getRepositoryFromRootServer(final String name) throws VCSException;

    File addFileToLocalRepository(final String name, final String file, final String path);
    void removeFileFromLocalRepository(final String name, final String path);

    int updateLocalRepository(final String name);
    VCSPackageInfo packLocalRepository(final String name) throws VCSException;
    /**
     * Takes the version and the dependency list as separate arguments alongside the repository
     * name, and can throw VCSException like packLocalRepository.
     */
    VCSPackageInfo updateLocalRepositoryPackageInfo(final String name, final String version, final List<String> deps) throws VCSException;
}
