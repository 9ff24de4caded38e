package org.fennolor.other.core.dao;

import java.util.List;

import org.fennolor.other.core.data.NestTreeObject;
import org.springframework.scheduling.annotation.Async;

/**
 * Tree-structured entities on top of the full CommonDao operations.
 */
public interface NestTreeObjectDao<Tp extends NestTreeObject> extends CommonDao<Tp> {

    void setObjectTreeSubTree(Tp parent, String orderBy);

    List<Tp> getObjectTree(String orderBy);

    List<Tp> getObjectTree();

    List<Tp> getObjectTree(String owner, Object ownerValue);

    List<Tp> getObjectTree(String owner, Object ownerValue, String orderBy);

    void setParent(Tp object, long parentId);

    /**
     * The owner overloads of removeObject and saveOrUpdateObject act on the tree of the rows whose
     * owner property holds ownerValue.
     */
    void removeObject(Tp object, Tp target, long id, String owner, Object ownerValue);

    void removeObject(Tp object, Tp target, long id);

    void saveOrUpdateObject(Tp object, long id, long parentId);

    void saveOrUpdateObject(Tp object, long id, long parentId, String owner, Object ownerValue);

    // run in the caller's thread: an asynchronous call returns no list
    List<Tp> resetTree();

    List<Tp> resetTree(String owner, Object ownerValue);

    @Async
    void resetTreeWithMargin(int margin);

}
