/*
 * Builds JPQL strings and runs them through the caller's EntityManager; none of these methods
 * opens or commits a transaction. Queries that take a Class derive the entity name through
 * getEntityNameFromClass and alias it as a, so conditions must name fields as a.field. The delete
 * helpers take the name as a string and declare no alias. Varargs overloads bind arguments in
 * order to positional parameters ?1, ?2 and so on. list pairs a paged findAll with a count over
 * the same condition and fills a ListData.
 */
package org.fennolor.other.core.utils;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.fennolor.other.core.data.collection.ListData;

/*
 * 用于构造 DAO 的实用函数
 * 这些函数在 DAO 层执行
 * 通过引入本工具类 它可以直接拥有对应函数
 * 觉得太冗长可以自己简化
 * 比如省略 findAll() 前面的 Tp 或者省略掉 findAll() 前面的所有内容
 * 但封装掉所有内容后 风险是函数重名 可能只能取其一
 */
public class OTHERCommonDaoUtils {

    /**
     * Removes the package prefix and its dot, so org.x.User gives "User" and org.x.Outer$Inner
     * gives "Outer$Inner"; the generated queries resolve only if this equals the entity's JPQL
     * name.
     */
    private static <Tp> String getEntityNameFromClass(Class<Tp> entityClass) {
        return entityClass.getName().replace(entityClass.getPackage().getName(), "").substring(1);
    }

    // 批量删除全部
    public static int removeAll(EntityManager em, String entityName) {
        // A bulk delete bypasses the persistence context, so instances already loaded stay in
        // memory; the result is the row count the database reports.
        return em.createQuery("delete " + entityName).executeUpdate();
    }

    // 根据条件批量删除
    public static int removeIf(EntityManager em, String entityName, String condition) {
        // The condition is spliced in as text with no alias declared, unlike the select helpers.
        return em.createQuery("delete " + entityName + " where " + condition).executeUpdate();
    }

    // 根据条件批量删除
    public static int removeAll(EntityManager em, String entityName, String condition, Object... argv) {
        // argv[0] binds to ?1 and argv[1] to ?2, so "age > ?1" with 18 deletes rows whose age
        // exceeds 18.
        Query query = em.createQuery("delete " + entityName + " where " + condition);
        for (int i = 0; i < argv.length; i++)
            query.setParameter(i + 1, argv[i]);
        return query.executeUpdate();
    }

    // 强制更新
    public static <Tp> Tp forceMergeObject(EntityManager em, Class<Tp> entityClass, Object obj) {
        // the managed copy is returned, as later changes reach the database through it alone
        if (obj.getClass().equals(entityClass))
            return (Tp) mergeObject(em, obj);
        // Reached when the runtime class is not exactly entityClass, including subclasses and
        // proxies; obj then comes back unmerged.
        return (Tp) obj;
    }

    // 强制添加
    public static <Tp> Tp forceAddObject(EntityManager em, Class<Tp> entityClass, Object obj) {
        // Persists only when the runtime class equals entityClass exactly; obj is returned either
        // way.
        if (obj.getClass().equals(entityClass))
            addObject(em, obj);
        return (Tp) obj;
    }

    // 根据 ID 查找对象
    public static <Tp> Tp findObject(EntityManager em, Class<Tp> entityClass, long id) {
        // The id is boxed to Long, so this overload suits entities keyed by Long; find returns
        // null when no row has that id.
        return em.find(entityClass, id);
    }

    // 批量删除
    public static <Tp> int removeObject(EntityManager em, String entityName, List<Tp> target) {
        // em.remove needs managed instances, and the returned value is the list size rather than a
        // count confirmed by the database.
        Iterator<Tp> itr = target.iterator();
        while (itr.hasNext())
            em.remove(itr.next());
        return target.size();
    }

    public static <Tp> List<Tp> addObject(EntityManager em, String entityName, List<Tp> list) {
        // Persists elements in list order and returns the same list instance.
        Iterator<Tp> itr = list.iterator();
        while (itr.hasNext())
            em.persist(itr.next());
        return list;
    }

    // 查询所有的条件
    public static <Tp> List<Tp> findAll(EntityManager em, Class<Tp> entityClass, String condition) {
        // The condition follows the alias a, for example "a.name = 'x'".
        return em.createQuery("select a from " + getEntityNameFromClass(entityClass) + " a where " + condition).getResultList();
    }

    // 查询所有
    public static <Tp> List<Tp> findAll(EntityManager em, Class<Tp> entityClass) {
        return em.createQuery("select a from " + getEntityNameFromClass(entityClass) + " a").getResultList();
    }

    // 分页查询
    public static <Tp> List<Tp> findAll(EntityManager em, Class<Tp> entityClass, int firstResult, int maxResults) {
        // firstResult is zero-based, so 20 with maxResults 10 returns rows 21 to 30; without an
        // order by, the database decides which rows those are.
        return em.createQuery("select a from " + getEntityNameFromClass(entityClass) + " a").setFirstResult(firstResult).setMaxResults(maxResults)
            .getResultList();
    }

    public static <Tp> List<Tp> findAll(EntityManager em, Class<Tp> entityClass, int firstResult, int maxResults, String condition) {
        return em.createQuery("select a from " + getEntityNameFromClass(entityClass) + " a where " + condition).setFirstResult(firstResult)
            .setMaxResults(maxResults).getResultList();
    }

    // 懒加载
    public static <Tp> Tp getReference(EntityManager em, Class<Tp> entityClass, long id) {
        // May return an uninitialized proxy that loads its state on first access; a missing row
        // then surfaces as an exception rather than null.
        return em.getReference(entityClass, id);
    }

    // 同步
    public static <Tp> void refreshObject(EntityManager em, Tp object) {
        // Overwrites the object's fields from the database and discards any unflushed changes to
        // it.
        em.refresh(object);
    }

    // 提交变更
    public static void flushContext(EntityManager em) {
        // Writes pending changes within the current transaction; committing is left to the caller.
        em.flush();
    }

    // 添加一个对象
    public static <Tp> Tp addObject(EntityManager em, Tp object) {
        em.persist(object);
        return object;
    }

    // 删除一个对象 无需返回
    public static <Tp> void removeObject(EntityManager em, Tp object) {
        em.remove(object);
    }

    // 更新
    public static <Tp> Tp mergeObject(EntityManager em, Tp object) {
        return em.merge(object);
    }

    // 计算条数
    public static <Tp> int count(EntityManager em, Class<Tp> entityClass) {
        // A JPQL count yields a Long, and intValue narrows it, so counts above Integer.MAX_VALUE
        // wrap.
        return ((Long) em.createQuery("select count(a) from " + getEntityNameFromClass(entityClass) + " a").getSingleResult()).intValue();
    }

    // 数量统计
    public static <Tp> int count(EntityManager em, Class<Tp> entityClass, String condition) {
        return ((Long) em.createQuery("select count(a) from " + getEntityNameFromClass(entityClass) + " a where " + condition)
            .getSingleResult()).intValue();
    }

    // 数量统计
    public static <Tp> int count(EntityManager em, Class<Tp> entityClass, String condition, Object... argv) {
        Query query = em.createQuery("select count(a) from " + getEntityNameFromClass(entityClass) + " a where " + condition);
        for (int i = 0; i < argv.length; i++)
            query.setParameter(i + 1, argv[i]);
        return ((Long) query.getSingleResult()).intValue();
    }

    // 终极查询
    public static <Tp> List<Tp> findAll(EntityManager em, Class<Tp> entityClass, String condition, Object... argv) {
        Query query = em.createQuery("select a from " + getEntityNameFromClass(entityClass) + " a where " + condition);
        for (int i = 0; i < argv.length; i++) {
            query.setParameter(i + 1, argv[i]);
        }
        return query.getResultList();
    }

    public static <Tp> List<Tp> findAll(EntityManager em, Class<Tp> entityClass, int firstResult, int maxResults, String condition, Object... argv) {
        Query query = em.createQuery("select a from " + getEntityNameFromClass(entityClass) + " a where " + condition);
        query.setFirstResult(firstResult).setMaxResults(maxResults);
        for (int i = 0; i < argv.length; i++) {
            query.setParameter(i + 1, argv[i]);
        }
        return query.getResultList();
    }

    // findAll 的包装 获取一条
    public static <Tp> Tp findOne(EntityManager em, Class<Tp> entityClass) {
        // Caps the result at one row and returns null when nothing matches; with no ordering, the
        // database picks the row.
        Query query = em.createQuery("select a from " + getEntityNameFromClass(entityClass) + " a");
        query.setFirstResult(0).setMaxResults(1);
        List<Tp> resultList = query.getResultList();
        if (resultList.isEmpty())
            return null;
        return resultList.get(0);
    }

    // findAll 的包装 获取一条
    public static <Tp> Tp findOne(EntityManager em, Class<Tp> entityClass, String condition) {
        Query query = em.createQuery("select a from " + getEntityNameFromClass(entityClass) + " a where " + condition);
        query.setFirstResult(0).setMaxResults(1);
        List<Tp> resultList = query.getResultList();
        if (resultList.isEmpty())
            return null;
        return resultList.get(0);
    }

    // findAll 的包装 获取一条
    public static <Tp> Tp findOne(EntityManager em, Class<Tp> entityClass, String condition, Object... argv) {
        Query query = em.createQuery("select a from " + getEntityNameFromClass(entityClass) + " a where " + condition);
        for (int i = 0; i < argv.length; i++)
            query.setParameter(i + 1, argv[i]);
        query.setFirstResult(0).setMaxResults(1);
        List<Tp> resultList = query.getResultList();
        if (resultList.isEmpty())
            return null;
        return resultList.get(0);
    }

    // 根据ID查询单个数据
    public static <Tp> Tp findObject(EntityManager em, Class<Tp> entityClass, Object id) {
        // Passes the id through as given, so its type must match the entity's key type for find to
        // accept it.
        return em.find(entityClass, id);
    }

    public static <Tp> Query query(EntityManager em, Class<Tp> entityClass, String query) {
        // Only creates the query, so the caller can add parameters or paging before executing it.
        return em.createQuery(query);
    }

    // 带位置参数的查询
    public static <Tp> Query query(EntityManager em, Class<Tp> entityClass, String query, Object... argv) {
        Query qu = em.createQuery(query);
        for (int i = 0; i < argv.length; i++)
            qu.setParameter(i + 1, argv[i]);
        return qu;
    }

    // 最终 ListData 封装
    public static <Tp> ListData<Tp> list(EntityManager em, Class<Tp> entityClass, int firstResult, int maxResults, String condition, Object... argv) {
        // Runs two queries with the same condition and arguments, a page of rows and a count of
        // all matches, so total can be 57 while the list holds 10.
        ListData<Tp> ds = new ListData<Tp>();
        ds.setList(OTHERCommonDaoUtils.findAll(em, entityClass, firstResult, maxResults, condition, argv));
        ds.setTotal(OTHERCommonDaoUtils.count(em, entityClass, condition, argv));
        return ds;
    }

    public static <Tp> ListData<Tp> list(EntityManager em, Class<Tp> entityClass, int firstResult, int maxResults) {
        ListData<Tp> ds = new ListData<Tp>();
        ds.setList(OTHERCommonDaoUtils.findAll(em, entityClass, firstResult, maxResults));
        ds.setTotal(OTHERCommonDaoUtils.count(em, entityClass));
        return ds;
    }

}
