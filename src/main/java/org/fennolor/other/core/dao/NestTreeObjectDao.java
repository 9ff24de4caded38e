package org.fennolor.other.core.dao;

import java.util.List;

import org.fennolor.other.core.data.NestTreeObject;
import org.springframework.scheduling.annotation.Async;

/**
 * Tree-structured entities on top of the full CommonDao operations.
 */
public interface NestTreeObjectDao<Tp extends NestTreeObject> extends CommonDao<Tp> {

    void setObjectTreeSubTree(Tp object, String condition);

    List<Tp> getObjectTree(String condition);

    List<Tp> getObjectTree();

    List<Tp> getObjectTree(String condition, Object param);

    List<Tp> getObjectTree(String condition, Object param, String orderBy);

    void setParent(Tp object, long parentId);

    /**
     * The condition and param overloads of removeObject and saveOrUpdateObject restrict the tree
     * they act on.
     */
    void removeObject(Tp object, Tp parent, long position, String condition, Object param);

    void removeObject(Tp object, Tp parent, long position);

    void saveOrUpdateObject(Tp object, long parentId, long position);

    void saveOrUpdateObject(Tp object, long parentId, long position, String condition, Object param);

    // run in the caller's thread: an asynchronous call returns no list
    List<Tp> resetTree();

    List<Tp> resetTree(String condition, Object param);

    @Async
    void resetTreeWithMargin(int margin);

}
