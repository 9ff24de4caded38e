/*
 * Spring application event announcing a repository update; the repository is the event source and
 * is also stored with an update count, both readable through getters.
 */
package org.fennolor.other.platform.vcs;

import org.fennolor.other.model.vcs.VCSRepository;
import org.springframework.context.ApplicationEvent;

public class VCSRepositoryUpdateEvent extends ApplicationEvent {
    private VCSRepository repo;
    private int updated;

    public int getUpdated() {
        return updated;
    }

    public VCSRepository getRepo() {
        return repo;
    }

    public VCSRepositoryUpdateEvent(final VCSRepository repo,final int updated) {
        super(repo);

        this.updated = updated;
        this.repo = repo;
    }
}
