/*
 * Keeps tree-shaped entities in nested-set form, where a row's lftval and rgtval bracket the
 * values of all its descendants and the parent link mirrors that nesting. The read methods load
 * roots whose parent is null and attach their children recursively through setObjectTreeSubTree.
 * The reset methods renumber such a loaded tree in memory and merge each node. removeObject and
 * saveOrUpdateObject instead rewrite stored values with bulk updates: they negate the subtree
 * being moved to park it, close the gap it leaves, open a gap at the target and map the negated
 * rows back. The owner variants add an owner condition to most of their queries.
 */
package org.fennolor.other.core.dao.daobase;

import java.util.List;

import org.fennolor.other.core.dao.NestTreeObjectDao;
import org.fennolor.other.core.data.NestTreeObject;
import org.springframework.scheduling.annotation.Async;

/**
 * The orderby and owner strings are joined into query text, so orderby must be empty or a whole
 * clause such as order by lftval, and owner must name a property of the entity.
 */
public abstract class AbstractNestTreeObjectDaoBase<Tp extends NestTreeObject> extends AbstractDaoBase<Tp> implements NestTreeObjectDao<Tp> {

    @Override
    public void setObjectTreeSubTree(final Tp parent, String orderby) {
        // Children are matched by parent alone, with no owner condition. Each child's subtree is
        // filled before parent's sublist is set, so when this returns every node below parent has
        // a sublist, empty for leaves; setupTreeBranchVal relies on that.
        List<Tp> tp = findAll("parent=? " + orderby, parent);
        for (final Tp t : tp) {
            setObjectTreeSubTree(t, orderby);
        }
        parent.setSublist(tp);
    }

    @Override
    public List<Tp> getObjectTree(String owner, Object ownerob) {
        // Only the roots are filtered by owner; their descendants are found by parent link alone
        // and come back unsorted, since the order string is empty.
        List<Tp> tp = findAll(owner + "=? and parent is null", ownerob);
        for (final Tp t : tp) {
            setObjectTreeSubTree(t, "");
        }
        return tp;
    }

    @Override
    public List<Tp> getObjectTree(String owner, Object ownerob, String orderby) {
        // The same orderby clause sorts the roots and every level of children.
        List<Tp> tp = findAll(owner + "=? and parent is null " + orderby, ownerob);
        for (final Tp t : tp) {
            setObjectTreeSubTree(t, orderby);
        }
        return tp;
    }

    @Override
    public List<Tp> getObjectTree() {
        // Roots of every owner; resetTree and resetTreeWithMargin start from this tree.
        List<Tp> tp = findAll("parent is null");
        for (final Tp t : tp) {
            setObjectTreeSubTree(t, "");
        }
        return tp;
    }

    @Override
    public List<Tp> getObjectTree(final String orderby) {
        List<Tp> tp = findAll("parent is null " + orderby);
        for (final Tp t : tp) {
            setObjectTreeSubTree(t, orderby);
        }
        return tp;
    }

    /**
     * Numbers a list of siblings depth-first from lftval and returns one past the last rgtval it
     * assigned. Example: a root with leaf children a and b, started at 1: the root gets 1, the
     * recursive call gives a 2..3 and b 4..5 and returns 6, so the root becomes 1..6 and 7 is
     * returned.
     */
    private int setupTreeBranchVal(int lftval, List<Tp> tree) {
        int rgtval = lftval + 1;
        for (final Tp val : tree) {
            val.setLftval(lftval);
            // A leaf spans two consecutive values; a branch's rgtval is the value the recursive
            // call returns, one past its last descendant's rgtval.
            if (val.getSublist().isEmpty()) {
                rgtval = lftval + 1;
                val.setRgtval(rgtval);
            } else {
                rgtval = setupTreeBranchVal(lftval + 1, val.getSublist());
                val.setRgtval(rgtval);
            }
            // The next sibling starts right after this node's rgtval.
            lftval = rgtval + 1;
            // Children are merged inside the recursion, before their parent.
            this.mergeObject(val);
        }
        return lftval;
    }

    @Override
    @Async
    public void resetTreeWithMargin(int margin) {
        List<Tp> objectTree = getObjectTree();
        int lftVal = 1;
        for (final Tp root : objectTree) {
            root.setLftval(lftVal);
            root.setRgtval(lftVal + margin);
            if (root.getSublist() != null && !root.getSublist().isEmpty()) {
                int idx = 0;
                for (final Object child : root.getSublist()) {
                    // Dividing by the child count plus one, with integer division, keeps the last
                    // child's rgtval below the root's.
                    updateSubNestTreeObjectMargin((Tp) child, root.getLftval(), idx, margin / (root.getSublist().size() + 1));
                    idx++;
                }
            }
            // The next root starts one past this root's rgtval.
            lftVal = lftVal + margin + 1;
            this.mergeObject(root);
        }
    }

    //分别计算各个子元素的坐标
    private void updateSubNestTreeObjectMargin(final Tp node, int lftVal, int idx, int slice) {
        // Child idx of a parent whose left value is lftVal spans lftVal + idx * slice + 1 through
        // lftVal + (idx + 1) * slice - 1.
        node.setLftval(lftVal + idx * slice + 1);
        node.setRgtval(lftVal + (idx + 1) * slice - 1);
        if (node.getSublist() != null && !node.getSublist().isEmpty()) {
            int subidx = 0;
            for (final Object child : node.getSublist()) {
                // Grandchildren split this node's slice the same way. Example: a child at 2 with
                // slice 25 and two children gives sub-slice 8, so they take 3..9 and 11..17.
                updateSubNestTreeObjectMargin((Tp) child, node.getLftval(), subidx, slice / (node.getSublist().size() + 1));
                subidx++;
            }
        }
        // Each node is merged after all of its descendants.
        this.mergeObject(node);
    }

    /**
     * Renumbers every row reachable from a root, starting at 1 with no gaps, and returns the
     * loaded tree holding its new values.
     */
    @Override
    public List<Tp> resetTree() {
        List<Tp> tree = getObjectTree();
        setupTreeBranchVal(1, tree);
        return tree;
    }

    @Override
    public List<Tp> resetTree(String owner, Object ownerob) {
        // Each owner's tree restarts at 1, so values are distinct only within one owner.
        List<Tp> tree = getObjectTree(owner, ownerob);
        setupTreeBranchVal(1, tree);
        return tree;
    }

    @Override
    public void setParent(final Tp val, final long parent) {
        // A parent id of 0 makes val a root.
        if (parent == 0) {
            val.setParent(null);
        } else {
            Tp p = findObject(parent);
            // A stored object could be handed one of its own descendants as parent; checkParent
            // catches that and the object becomes a root instead. An unsaved object, with id 0, is
            // not checked.
            if (val.getId() != 0) {
                if (checkParent(val, p)) {
                    val.setParent(p);
                } else {
                    val.setParent(null);
                }
            } else {
                val.setParent(p);
            }
        }
    }

    /**
     * Walks up from p through getParent until it reaches null, returning false as soon as p or one
     * of its ancestors has c's id. Example: c with id 5 and p with id 7 whose parent has id 5
     * gives false; a null p gives true.
     */
    @SuppressWarnings("unchecked")
    public boolean checkParent(final Tp c, final Tp p) {
        if (p == null) {
            return true;
        }
        if (c.getId() == p.getId()) {
            return false;
        } else {
            return checkParent(c, (Tp) p.getParent());
        }
    }

    @Override
    public void removeObject(Tp from, Tp to, long id) {

        //将删除对象改成负值
        final int width = from.getRgtval() - from.getLftval() + 1;

        // Strict bounds negate only the descendants, so from's own row keeps its values. Negative
        // values fall outside the range conditions of the shifts that follow.
        this.query("update " + entityName + " u set u.lftval=-u.lftval,u.rgtval=-u.rgtval where u.lftval>? and u.rgtval<? ").
                setParameter(1, from.getLftval()).
                setParameter(2, from.getRgtval()).
                executeUpdate();

        //为了以下删除的计算,将删除的节点范围内节点正值的位置都缩进宽度
        this.query("update " + entityName + " u set u.rgtval=u.rgtval-? where u.rgtval>? ").
                setParameter(1, width).
                setParameter(2, from.getRgtval()).
                executeUpdate();
        // With the previous update, every value beyond from's old span moves left by width,
        // closing the whole span, from's own two slots included.
        this.query("update " + entityName + " u set u.lftval=u.lftval-? where u.lftval>? ").
                setParameter(1, width).
                setParameter(2, from.getRgtval()).
                executeUpdate();

        if (to == null) {
            //如果没有附着的目标,那么子元素统一放在root节点下
            List<Tp> lcg = findAll(0, 1, "parent is null and id != ? order by rgtval desc", id);
            // The last root by rgtval, other than id, fixes where the children go. X is its rgtval
            // minus from's lftval, less width when that root lay past from, and each negated value
            // v becomes X - v. Example: root A 1..6 holds B 2..5 with child C 3..4, and root D is
            // 7..8. Removing B negates C and shifts A to 1..2 and D to 3..4. With D's rgtval read
            // as 8, X = 8 - 2 - 4 = 2, so C becomes 5..6.
            if (!lcg.isEmpty()) {
                this.query("update " + entityName + " u set u.lftval=?-u.lftval,u.rgtval=?-u.rgtval where u.lftval<? and u.rgtval>?").setParameter(1, lcg.get(0).getRgtval() > from.getRgtval() ? (lcg.get(0).getRgtval() - from.getLftval() - width) : (lcg.get(0).getRgtval() - from.getLftval())).setParameter(2, lcg.get(0).getRgtval() > from.getRgtval() ? (lcg.get(0).getRgtval() - from.getLftval() - width) : (lcg.get(0).getRgtval() - from.getLftval())).setParameter(3, -from.getLftval()).setParameter(4, -from.getRgtval()).executeUpdate();
            } else {
                // With no other root, X is minus from's lftval, so from's first child restarts at
                // 1.
                this.query("update " + entityName + " u set u.lftval=?-u.lftval,u.rgtval=?-u.rgtval where u.lftval<? and u.rgtval>?").setParameter(1, -from.getLftval()).setParameter(2, -from.getLftval()).setParameter(3, -from.getLftval()).setParameter(4, -from.getRgtval()).executeUpdate();
            }
        } else {
            //将删除节点原来的子元素附着在指定的target节点下
            this.query("update " + entityName + " u set u.lftval=u.lftval+? where u.lftval>?").
                    setParameter(1, width - 2).
                    setParameter(2, to.getLftval() > from.getRgtval() ? (to.getLftval() - width) : (to.getLftval())).
                    executeUpdate();
            // With the previous update, this opens width - 2 slots after to's left value: room for
            // from's descendants without from's own two. The threshold subtracts width when to lay
            // past from, because closing the gap moved it left.
            this.query("update " + entityName + " u set u.rgtval=u.rgtval+? where u.rgtval>?").
                    setParameter(1, width - 2).
                    setParameter(2, to.getLftval() > from.getRgtval() ? (to.getLftval() - width) : (to.getLftval())).
                    executeUpdate();
            // Each negated value v becomes the adjusted left value of to minus from's lftval minus
            // v, so from's first child becomes to's first child. Example: root R 1..8 holds F 2..5
            // with child C 3..4, and G 6..7. Removing F into G closes R to 1..4 and G to 2..3, the
            // threshold is 6 - 4 = 2, G widens to 2..5, R to 1..6, and C maps to 3..4.
            this.query("update " + entityName + " u set u.lftval=?-u.lftval,u.rgtval=?-u.rgtval where u.lftval<? and u.rgtval>?").
                    setParameter(1, to.getLftval() > from.getRgtval() ? (to.getLftval() - from.getLftval() - width) : (to.getLftval() - from.getLftval())).
                    setParameter(2, to.getLftval() > from.getRgtval() ? (to.getLftval() - from.getLftval() - width) : (to.getLftval() - from.getLftval())).
                    setParameter(3, -from.getLftval()).
                    setParameter(4, -from.getRgtval()).
                    executeUpdate();
        }
        //附着到旧子结构的子元素需要重新附着
        this.query("update " + entityName + " u set u.parent=? where u.parent=?").setParameter(1, to).setParameter(2, from).executeUpdate();
    }

    /**
     * Same steps as the removeObject above, with the root search and each renumbering limited to
     * rows whose owner property equals ownerob. The final parent reassignment has no owner
     * condition.
     */
    @Override
    public void removeObject(Tp from, Tp to, long id, String owner, Object ownerob) {
        //将删除对象改成负值
        final int width = from.getRgtval() - from.getLftval() + 1;

        this.query("update " + entityName + " u set u.lftval=-u.lftval,u.rgtval=-u.rgtval where u.lftval>? and u.rgtval<? and u." + owner + "=?").
                setParameter(1, from.getLftval()).
                setParameter(2, from.getRgtval()).
                setParameter(3, ownerob).
                executeUpdate();

        //为了以下删除的计算,将删除的节点范围内节点正值的位置都缩进宽度
        this.query("update " + entityName + " u set u.rgtval=u.rgtval-? where u.rgtval>? and u." + owner + "=?").
                setParameter(1, width).
                setParameter(2, from.getRgtval()).
                setParameter(3, ownerob).
                executeUpdate();
        this.query("update " + entityName + " u set u.lftval=u.lftval-? where u.lftval>? and u." + owner + "=?").
                setParameter(1, width).
                setParameter(2, from.getRgtval()).
                setParameter(3, ownerob).
                executeUpdate();

        if (to == null) {
            //如果没有附着的目标,那么子元素统一放在root节点下
            List<Tp> lcg = findAll(0, 1, owner + "=? and parent is null and id != ? order by rgtval desc", ownerob, id);
            // X is worked out as in the other variant, so from's first child lands after this
            // owner's last root.
            if (!lcg.isEmpty()) {
                this.query("update " + entityName + " u set u.lftval=?-u.lftval,u.rgtval=?-u.rgtval where u.lftval<? and u.rgtval>? and u." + owner + "=?").
                        setParameter(1, lcg.get(0).getRgtval() > from.getRgtval() ? (lcg.get(0).getRgtval() - from.getLftval() - width) : (lcg.get(0).getRgtval() - from.getLftval())).
                        setParameter(2, lcg.get(0).getRgtval() > from.getRgtval() ? (lcg.get(0).getRgtval() - from.getLftval() - width) : (lcg.get(0).getRgtval() - from.getLftval())).
                        setParameter(3, -from.getLftval()).
                        setParameter(4, -from.getRgtval()).
                        setParameter(5, ownerob).
                        executeUpdate();
            } else {
                // This owner has no other root, so from's first child restarts at 1.
                this.query("update " + entityName + " u set u.lftval=?-u.lftval,u.rgtval=?-u.rgtval where u.lftval<? and u.rgtval>? and u." + owner + "=?").
                        setParameter(1, -from.getLftval()).
                        setParameter(2, -from.getLftval()).
                        setParameter(3, -from.getLftval()).
                        setParameter(4, -from.getRgtval()).
                        setParameter(5, ownerob).
                        executeUpdate();
            }
        } else {
            //将删除节点原来的子元素附着在指定的target节点下
            this.query("update " + entityName + " u set u.lftval=u.lftval+? where u.lftval>? and u." + owner + "=?").
                    setParameter(1, width - 2).
                    setParameter(2, to.getLftval() > from.getRgtval() ? (to.getLftval() - width) : (to.getLftval())).
                    setParameter(3, ownerob).
                    executeUpdate();
            // Opens width - 2 slots after to's adjusted left value, among this owner's rows only.
            this.query("update " + entityName + " u set u.rgtval=u.rgtval+? where u.rgtval>? and u." + owner + "=?").
                    setParameter(1, width - 2).
                    setParameter(2, to.getLftval() > from.getRgtval() ? (to.getLftval() - width) : (to.getLftval())).
                    setParameter(3, ownerob).
                    executeUpdate();
            this.query("update " + entityName + " u set u.lftval=?-u.lftval,u.rgtval=?-u.rgtval where u.lftval<? and u.rgtval>? and u." + owner + "=?").
                    setParameter(1, to.getLftval() > from.getRgtval() ? (to.getLftval() - from.getLftval() - width) : (to.getLftval() - from.getLftval())).
                    setParameter(2, to.getLftval() > from.getRgtval() ? (to.getLftval() - from.getLftval() - width) : (to.getLftval() - from.getLftval())).
                    setParameter(3, -from.getLftval()).
                    setParameter(4, -from.getRgtval()).
                    setParameter(5, ownerob).
                    executeUpdate();
        }
        //附着到旧子结构的子元素需要重新附着
        this.query("update " + entityName + " u set u.parent=? where u.parent=?").setParameter(1, to).setParameter(2, from).executeUpdate();
    }

    /**
     * A new node (id 0) is numbered, given a two-slot gap and added. An existing node is moved
     * with its whole subtree and then merged. A parentId of 0 means a root. flushContext runs
     * before any findAll read or bulk update.
     */
    @Override
    public void saveOrUpdateObject(Tp node, long id, long parentId) {
        this.flushContext();
        // For a new node, every stored value above rightval rises by 2. It stays 0 when no root
        // exists yet, so every positive value shifts.
        int rightval = 0;
        if (id == 0) {
            //新建
            if (parentId == 0) {
                //附着到根中
                final List<Tp> luc = this.findAll(0, 1, "parent is null order by lftval");
                // luc holds the first root by lftval. The new node takes that root's lftval and
                // the root moves right, so a new root goes first. Example: a first root at 1..4
                // gives node 1..2 and rightval 0, and the root moves to 3..6.
                if (luc.isEmpty()) {
                    node.setLftval(1);
                    node.setRgtval(2);
                } else {
                    final Tp leftnode = luc.get(0);
                    node.setLftval(leftnode.getLftval());
                    node.setRgtval(leftnode.getLftval() + 1);
                    rightval = leftnode.getLftval() - 1;
                }
            } else {
                //先找出兄弟中左节点，取出其背景
                final List<Tp> luc = this.findAll(0, 1, "parent.id=? order by lftval", parentId);
                // luc holds the parent's leftmost child, and the new node goes right after it as
                // the second child. Example: parent 1..6 with children 2..3 and 4..5 gives node
                // 4..5 and rightval 3, so the old second child moves to 6..7 and the parent to
                // 1..8.
                if (luc.isEmpty()) {
                    //如果没有兄弟，找父节点
                    final Tp parent = this.findObject(parentId);
                    // First child of the parent. The parent's rgtval is above rightval, so it
                    // widens by 2. parentId must refer to an existing object.
                    node.setLftval(parent.getLftval() + 1);
                    node.setRgtval(parent.getLftval() + 2);
                    rightval = parent.getLftval();
                } else {
                    final Tp leftnode = luc.get(0);
                    node.setLftval(leftnode.getRgtval() + 1);
                    node.setRgtval(leftnode.getRgtval() + 2);
                    rightval = leftnode.getRgtval();
                }
            }
            // Both bounds shift with strict comparison, so ancestors around the new place widen by
            // 2, while the sibling ending at rightval and rows left of it stay put.
            this.query("update " + entityName + " g set g.rgtval=g.rgtval+2 where g.rgtval>? ").setParameter(1, rightval).executeUpdate();
            this.query("update " + entityName + " g set g.lftval=g.lftval+2 where g.lftval>? ").setParameter(1, rightval).executeUpdate();
            this.addObject(node);
        } else {
            // Moving an existing node: width spans node and its subtree. It comes from node's
            // current values, which must match the stored ones, since the updates select rows by
            // them.
            final int width = node.getRgtval() - node.getLftval() + 1;
            // The node moves after the last root other than itself.
            if (parentId == 0) {
                final List<Tp> luc = this.findAll(0, 1, "parent is null and id != ? order by rgtval desc", id);
                // Only node's own values change here; no bulk update runs, so stored descendants
                // keep their values.
                if (luc.isEmpty()) {
                    //根下没有其他节点，直接从1开始编号
                    node.setLftval(1);
                    node.setRgtval(width);
                } else {
                    final int lftval = node.getLftval();
                    final int rgtval = node.getRgtval();
                    final Tp leftnode = luc.get(0);
                    // prgtval is the last other root's rgtval once node's old span has closed;
                    // width is subtracted only when that root lay past node.
                    final int prgtval = leftnode.getRgtval() > rgtval ? (leftnode.getRgtval() - width) : leftnode.getRgtval();
                    // node and its subtree are negated, with inclusive bounds so node is included.
                    // The final update then sets each row to prgtval + 1 + (old - lftval), placing node
                    // right after the last other root. Example: root 1..10 holds node 2..5 (width
                    // 4), and the other root is 11..14. prgtval = 10, the roots close to 1..6 and
                    // 7..10, and node lands at 11..14.
                    this.query("update " + entityName + " u set u.lftval=0-u.lftval,u.rgtval=0-u.rgtval where u.lftval>=? and u.rgtval<=? ").setParameter(1, node.getLftval()).setParameter(2, node.getRgtval()).executeUpdate();
                    // With the next update, values beyond rgtval move left by width and close
                    // node's old span. The negated subtree is unaffected because its values are
                    // negative.
                    this.query("update " + entityName + " u set u.rgtval=u.rgtval-? where u.rgtval>? ").setParameter(1, width).setParameter(2, rgtval).executeUpdate();
                    this.query("update " + entityName + " u set u.lftval=u.lftval-? where u.lftval>? ").setParameter(1, width).setParameter(2, rgtval).executeUpdate();
                    this.query("update " + entityName + " u set u.lftval=?-u.lftval,u.rgtval=?-u.rgtval where u.lftval<=? and u.rgtval>=? ").setParameter(1, -lftval + prgtval + 1).setParameter(2, -lftval + prgtval + 1).setParameter(3, -lftval).setParameter(4, -rgtval).executeUpdate();
                    // node takes its new place too, or the merge below writes its old one back
                    node.setLftval(prgtval + 1);
                    node.setRgtval(prgtval + width);
                }
            } else {
                // The parent is expected to lie outside node's subtree, whose rows are negated
                // below.
                final Tp parent = this.findObject(parentId);
                final int lftval = node.getLftval();
                final int rgtval = node.getRgtval();
                // This is the parent's left value as it will be once the gap at node's old place
                // has closed.
                final int plftval = parent.getLftval() > rgtval ? (parent.getLftval() - width) : parent.getLftval();
                this.query("update " + entityName + " u set u.lftval=0-u.lftval,u.rgtval=0-u.rgtval where u.lftval>=? and u.rgtval<=? ").setParameter(1, node.getLftval()).setParameter(2, node.getRgtval()).executeUpdate();
                this.query("update " + entityName + " u set u.rgtval=u.rgtval-? where u.rgtval>? ").setParameter(1, width).setParameter(2, rgtval).executeUpdate();
                this.query("update " + entityName + " u set u.lftval=u.lftval-? where u.lftval>? ").setParameter(1, width).setParameter(2, rgtval).executeUpdate();
                // Opens width slots right after the parent's left value. The final update then
                // puts node at plftval + 1, as the parent's first child. Example: root 1..8 holds A
                // 2..3 and B 4..7, and B has child 5..6. Moving A under B gives plftval 2, then B
                // 2..7, A 3..4 and B's child 5..6.
                this.query("update " + entityName + " u set u.rgtval=u.rgtval+? where u.rgtval > ? ").setParameter(1, width).setParameter(2, plftval).executeUpdate();
                this.query("update " + entityName + " u set u.lftval=u.lftval+? where u.lftval > ? ").setParameter(1, width).setParameter(2, plftval).executeUpdate();
                this.query("update " + entityName + " u set u.lftval=?-u.lftval,u.rgtval=?-u.rgtval where u.lftval<=? and u.rgtval>=? ").setParameter(1, -lftval + plftval + 1).setParameter(2, -lftval + plftval + 1).setParameter(3, -lftval).setParameter(4, -rgtval).executeUpdate();
                // node takes its new place too, or the merge below writes its old one back
                node.setLftval(plftval + 1);
                node.setRgtval(plftval + width);
            }
            // Only the move branches reach this merge; a new node is stored through addObject
            // instead.
            this.mergeObject(node);
        }
    }

    /**
     * Same as the method above, with the root and sibling searches and every bulk update limited
     * to rows whose owner property equals ownerob, so each owner is numbered on its own.
     * findObject(parentId) has no owner condition.
     */
    @Override
    public void saveOrUpdateObject(Tp node, long id, long parentId, String owner, Object ownerob) {
        this.flushContext();
        int rightval = 0;
        if (id == 0) {
            //新建
            if (parentId == 0) {
                //附着到根中
                final List<Tp> luc = this.findAll(0, 1, owner + "=? and parent is null order by lftval", ownerob);
                if (luc.isEmpty()) {
                    node.setLftval(1);
                    node.setRgtval(2);
                } else {
                    final Tp leftnode = luc.get(0);
                    node.setLftval(leftnode.getLftval());
                    node.setRgtval(leftnode.getLftval() + 1);
                    rightval = leftnode.getLftval() - 1;
                }
            } else {
                //先找出兄弟中左节点，取出其背景
                final List<Tp> luc = this.findAll(0, 1, owner + "=? and parent.id=? order by lftval", ownerob, parentId);
                if (luc.isEmpty()) {
                    //如果没有兄弟，找父节点
                    final Tp parent = this.findObject(parentId);
                    node.setLftval(parent.getLftval() + 1);
                    node.setRgtval(parent.getLftval() + 2);
                    rightval = parent.getLftval();
                } else {
                    final Tp leftnode = luc.get(0);
                    node.setLftval(leftnode.getRgtval() + 1);
                    node.setRgtval(leftnode.getRgtval() + 2);
                    rightval = leftnode.getRgtval();
                }
            }
            // Only this owner's rows shift, so other owners' values stay as they are even where
            // the ranges overlap.
            this.query("update " + entityName + " g set g.rgtval=g.rgtval+2 where g.rgtval>? and g." + owner + "=?").setParameter(1, rightval).setParameter(2, ownerob).executeUpdate();
            this.query("update " + entityName + " g set g.lftval=g.lftval+2 where g.lftval>? and g." + owner + "=?").setParameter(1, rightval).setParameter(2, ownerob).executeUpdate();
            this.addObject(node);
        } else {
            final int width = node.getRgtval() - node.getLftval() + 1;
            if (parentId == 0) {
                final List<Tp> luc = this.findAll(0, 1, owner + "=? and parent is null and id != ? order by rgtval desc", ownerob, id);
                // Only node's own values change; its stored descendants keep theirs.
                if (luc.isEmpty()) {
                    //根下没有其他节点，直接从1开始编号
                    node.setLftval(1);
                    node.setRgtval(width);
                } else {
                    final int lftval = node.getLftval();
                    final int rgtval = node.getRgtval();
                    final Tp leftnode = luc.get(0);
                    // This owner's last other root, as it stands after node's old span closes.
                    final int prgtval = leftnode.getRgtval() > rgtval ? (leftnode.getRgtval() - width) : leftnode.getRgtval();
                    this.query("update " + entityName + " u set u.lftval=0-u.lftval,u.rgtval=0-u.rgtval where u.lftval>=? and u.rgtval<=? and u." + owner + "=?").setParameter(1, node.getLftval()).setParameter(2, node.getRgtval()).setParameter(3, ownerob).executeUpdate();
                    this.query("update " + entityName + " u set u.rgtval=u.rgtval-? where u.rgtval>? and u." + owner + "=?").setParameter(1, width).setParameter(2, rgtval).setParameter(3, ownerob).executeUpdate();
                    this.query("update " + entityName + " u set u.lftval=u.lftval-? where u.lftval>? and u." + owner + "=?").setParameter(1, width).setParameter(2, rgtval).setParameter(3, ownerob).executeUpdate();
                    this.query("update " + entityName + " u set u.lftval=?-u.lftval,u.rgtval=?-u.rgtval where u.lftval<=? and u.rgtval>=? and u." + owner + "=?").setParameter(1, -lftval + prgtval + 1).setParameter(2, -lftval + prgtval + 1).setParameter(3, -lftval).setParameter(4, -rgtval).setParameter(5, ownerob).executeUpdate();
                    // node takes its new place too, or the merge below writes its old one back
                    node.setLftval(prgtval + 1);
                    node.setRgtval(prgtval + width);
                }
            } else {
                final Tp parent = this.findObject(parentId);
                final int lftval = node.getLftval();
                final int rgtval = node.getRgtval();
                // The parent's left value once node's old span has closed among this owner's rows.
                final int plftval = parent.getLftval() > rgtval ? (parent.getLftval() - width) : parent.getLftval();
                this.query("update " + entityName + " u set u.lftval=0-u.lftval,u.rgtval=0-u.rgtval where u.lftval>=? and u.rgtval<=? and u." + owner + "=?").setParameter(1, node.getLftval()).setParameter(2, node.getRgtval()).setParameter(3, ownerob).executeUpdate();
                this.query("update " + entityName + " u set u.rgtval=u.rgtval-? where u.rgtval>? and u." + owner + "=?").setParameter(1, width).setParameter(2, rgtval).setParameter(3, ownerob).executeUpdate();
                this.query("update " + entityName + " u set u.lftval=u.lftval-? where u.lftval>? and u." + owner + "=?").setParameter(1, width).setParameter(2, rgtval).setParameter(3, ownerob).executeUpdate();
                this.query("update " + entityName + " u set u.rgtval=u.rgtval+? where u.rgtval > ? and u." + owner + "=?").setParameter(1, width).setParameter(2, plftval).setParameter(3, ownerob).executeUpdate();
                this.query("update " + entityName + " u set u.lftval=u.lftval+? where u.lftval > ? and u." + owner + "=?").setParameter(1, width).setParameter(2, plftval).setParameter(3, ownerob).executeUpdate();
                this.query("update " + entityName + " u set u.lftval=?-u.lftval,u.rgtval=?-u.rgtval where u.lftval<=? and u.rgtval>=? and u." + owner + "=?").setParameter(1, -lftval + plftval + 1).setParameter(2, -lftval + plftval + 1).setParameter(3, -lftval).setParameter(4, -rgtval).setParameter(5, ownerob).executeUpdate();
                // node takes its new place too, or the merge below writes its old one back
                node.setLftval(plftval + 1);
                node.setRgtval(plftval + width);
            }
            // Persists the moved node with the values set just above.
            this.mergeObject(node);
        }
    }

}
