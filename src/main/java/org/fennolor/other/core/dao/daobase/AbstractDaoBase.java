/*
 * Generic JPA data access for one entity type, fixed at construction from the type argument the
 * concrete subclass gives its generic superclass. Queries are JPQL text built from entityName plus
 * caller conditions, with varargs bound to positional parameters from 1 upward. Most methods first
 * set the static master/slave switcher: master for writes, transactions and raw query builders,
 * slave for lookups and counts. The entity manager is fetched anew on each call from
 * IsolatedEntityService, using the subclass's persistence unit name and the entityManager field.
 * Subclasses provide setEntityManager and getPersistenceUnitName.
 */
package org.fennolor.other.core.dao.daobase;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaQuery;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.dao.support.CommonEntitySearchBean;
import org.fennolor.other.core.dao.support.CommonEntitySearchFeature;
import org.fennolor.other.core.dao.support.OTHERMasterSlaveDataSourceSwitcher;
import org.fennolor.other.core.data.collection.ListData;
import org.fennolor.other.core.es.IsolatedEntity;
import org.fennolor.other.core.es.IsolatedEntityService;
import org.fennolor.other.core.utils.OTHERReflectionUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.model.patch.FeatureStatus;
import org.fennolor.other.model.utils.OTHERQueryBuilder;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tp is the entity type; a subclass must extend this with a concrete type argument, since the
 * constructor casts the generic superclass to ParameterizedType and would throw ClassCastException
 * otherwise.
 */
public abstract class AbstractDaoBase<Tp> implements CommonDao<Tp> {

    protected final Class<Tp> entityClass;
    /**
     * Class name without its package and the following dot, used as the entity name in every JPQL
     * string; for example, com.x.model.Order gives Order.
     */
    protected final String entityName;
    /**
     * Null when OTHERReflectionUtils finds no id field; the findLast methods read its name to
     * order results, so they need it set.
     */
    protected final Field entityIdField;
    protected final boolean isolated;

    /**
     * Set by the subclass through setEntityManager and handed to IsolatedEntityService on every
     * getEntityManager call.
     */
    protected EntityManager entityManager;

    /**
     * Field injection runs after construction, so this is still null inside the constructor; it is
     * first used in getEntityManager.
     */
    @Autowired
    private IsolatedEntityService isolatedEntityService;

    @SuppressWarnings("unchecked")
    public AbstractDaoBase() {
        // For a JDK dynamic proxy the type argument is read from the advised target's class. For a
        // CGLIB proxy, the proxy class subclasses the concrete DAO, so the code climbs one level
        // before reading the generic superclass. For example, OrderDao extends
        // AbstractDaoBase<Order> yields Order either way.
        if (AopUtils.isAopProxy(this)) {
            if (AopUtils.isJdkDynamicProxy(this)) {
                try {
                    final Class<?> handlerClass = ((Advised) this).getTargetSource().getTarget().getClass();
                    this.entityClass = (Class<Tp>) ((ParameterizedType) handlerClass.getGenericSuperclass())
                            .getActualTypeArguments()[0];
                } catch (Throwable ex) {
                    // Any failure while reaching the proxy target is rethrown unchecked, so the
                    // DAO bean cannot be constructed.
                    throw new RuntimeException(ex);
                }
            } else if (AopUtils.isCglibProxy(this)) {
                this.entityClass = (Class<Tp>) ((ParameterizedType) getClass().getSuperclass()
                        .getGenericSuperclass()).getActualTypeArguments()[0];
            } else {
                this.entityClass = (Class<Tp>) ((ParameterizedType) getClass().getGenericSuperclass())
                        .getActualTypeArguments()[0];
            }
        } else {
            this.entityClass = (Class<Tp>) ((ParameterizedType) getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];
        }
        // Strips the package prefix and then substring(1) drops the dot; a nested class keeps its
        // outer name, as in Outer$Inner.
        this.entityName = this.entityClass.getName().replace(this.entityClass.getPackage().getName(), "").substring(1);
        this.entityIdField = OTHERReflectionUtils.getIdFieldFromClass(entityClass);
        if (this.entityIdField != null) {
            // Lets later reflective reads reach a private id field; skipped when no id field was
            // found.
            this.entityIdField.setAccessible(true);
        }
        if (entityClass.isAnnotationPresent(IsolatedEntity.class)) {
            isolated = true;
        } else {
            isolated = false;
        }

    }

    public boolean isIsolated() {
        return isolated;
    }

    /**
     * Nothing is cached: each DAO call asks IsolatedEntityService again, passing null as the third
     * argument, and uses the manager it returns.
     */
    public EntityManager getEntityManager() {
        return isolatedEntityService
                .getIsolatedEntityManager(getPersistenceUnitName(), entityManager, null)
                .getManager();
    }

    @Override
    public ListData<Tp> findBySearchBean(CommonEntitySearchBean searchBean, String extraQuery, Object... params) {
        OTHERQueryBuilder oqb = new OTHERQueryBuilder();

        CommonEntitySearchFeature searchFeature = null;

        if (entityClass.isAnnotationPresent(CommonEntitySearchFeature.class)) {
            searchFeature = entityClass.getAnnotation(CommonEntitySearchFeature.class);
        }

        String orderString = "";
        if (searchFeature != null) {
            if (OTHERStringUtils.isNotEmpty(searchBean.getKeyword())) {
                String[] keywordSearchKeys = searchFeature.keywordSearchKeys();
                if (keywordSearchKeys != null && keywordSearchKeys.length != 0) {
                    for (String keywordSearchKey : keywordSearchKeys) {
                        oqb.addAndOrQuery(keywordSearchKey + " like ?", "%" + searchBean.getKeyword() + "%");
                    }
                }
            }

            if (OTHERStringUtils.isNotEmpty(searchFeature.removedFeatureKey())) {
                // When the annotation names a removal flag field, only rows whose flag equals
                // FeatureStatus.NO are kept.
                oqb.addAndQuery(searchFeature.removedFeatureKey() + " = ?", FeatureStatus.NO);
            }
        }

        if (OTHERStringUtils.isNotEmpty(extraQuery)) {
            // A null or empty params array uses the one-argument form, so extraQuery then has to
            // carry its own literal values.
            if (params == null || params.length == 0) {
                oqb.addAndQuery(extraQuery);
            } else {
                oqb.addAndQuery(extraQuery, params);
            }
        }


        // A caller sort key overrides the annotation's default. With neither one, no order by is
        // added. The default branch appends the sort type through string concatenation, while the
        // caller branch uses name().
        if (OTHERStringUtils.isEmpty(searchBean.getSortKey())) {
            if (searchFeature != null && OTHERStringUtils.isNotEmpty(searchFeature.defaultSortKey())) {
                orderString = " order by " + searchFeature.defaultSortKey() + " " + searchBean.getSortType();
            }
        } else {
            orderString = " order by " + searchBean.getSortKey() + " " + searchBean.getSortType().name();
        }

        // the order applies to the page alone: the count query takes none
        ListData<Tp> ds = list(
                searchBean.getStart(),
                searchBean.getLimit(),
                oqb.getQueryString(),
                oqb.getQueryParamArray()
        );
        // list() has already filled total, page and totalPage from the unordered condition; here
        // only its rows are replaced by the same page with the order clause appended.
        ds.setList(findAll(searchBean.getStart(), searchBean.getLimit(), oqb.getQueryString() + orderString, oqb.getQueryParamArray()));
        return ds;
    }

    @Override
    public ListData<Tp> findBySearchBean(CommonEntitySearchBean searchBean) {
        // An empty extraQuery adds no condition, and params becomes an empty array.
        return findBySearchBean(searchBean, "");
    }

    @Override
    public Class<? extends Tp> getEntityClass() {
        return this.entityClass;
    }

    @Override
    public String getEntityName() {
        return this.entityName;
    }

    public String getEntityNameFromClass(Class clazz) {
        // Removes this DAO's entity package, not clazz's own package, from the class name before
        // dropping the leading dot.
        return clazz.getName().replace(this.entityClass.getPackage().getName(), "").substring(1);
    }

    @Override
    public int removeAll() {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        // A JPQL bulk delete runs straight on the database without cascades or removal callbacks;
        // the result is the number of rows deleted.
        return getEntityManager().createQuery("delete " + this.entityName).executeUpdate();
    }

    @Override
    public int removeIf(String condition) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        // The delete declares no alias, so condition names fields directly, for example status =
        // 0.
        return getEntityManager().createQuery("delete " + this.entityName + " where " + condition).executeUpdate();
    }

    @Override
    public int removeAll(String condition, Object... argv) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        Query query = getEntityManager().createQuery("delete " + this.entityName + " where " + condition);
        // argv[0] binds to position 1, argv[1] to position 2, and so on; the same scheme is used
        // by every varargs method below.
        for (int i = 0; i < argv.length; i++) {
            query.setParameter(i + 1, argv[i]);
        }
        return query.executeUpdate();
    }

    @Override
    public int removeObject(List<Tp> target) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        for (Tp it : target) {
            removeObject(it);
        }
        return target.size();
    }

    @Override
    public Tp forceMergeObject(Object obj) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        // the managed copy is returned, as later changes reach the database through it alone
        if (obj.getClass().equals(this.entityClass)) {
            return mergeObject((Tp) obj);
        }
        return (Tp) obj;
    }

    @Override
    public Tp forceAddObject(Object obj) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        // Persist makes obj itself managed, so obj is returned whether or not the class matched.
        if (obj.getClass().equals(this.entityClass)) {
            addObject((Tp) obj);
        }
        return (Tp) obj;
    }

    @Override
    public List<Tp> addObject(List<Tp> list) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        // Elements are persisted in list order, and the same list is returned.
        for (Tp it : list) {
            addObject(it);
        }
        return list;
    }

    @Override
    public Tp findObject(long id) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        return getEntityManager().find(this.entityClass, id);
    }

    @Override
    public CriteriaQuery<Tp> createCriteriaQuery() {
        // Sets no master/slave route, unlike most methods here.
        return getEntityManager().getCriteriaBuilder().createQuery(this.entityClass);
    }

    @Override
    public Query query(CriteriaQuery<Tp> query) {
        return getEntityManager().createQuery(query);
    }

    @Override
    public List<Tp> findAll(String condition) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        // The condition refers to alias a, for example a.status = 1.
        return getEntityManager().createQuery("select a from " + this.entityName + " a where " + condition).getResultList();
    }

    @Override
    public List<Tp> findAll() {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        return getEntityManager().createQuery("select a from " + this.entityName + " a").getResultList();
    }

    @Override
    public List<Tp> findAll(int firstResult, int maxResults) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        // There is no order by, so which rows form the page is left to the database.
        return getEntityManager().createQuery("select a from " + this.entityName + " a").setFirstResult(firstResult).setMaxResults(maxResults).getResultList();
    }

    @Override
    public List<Tp> findAll(int firstResult, int maxResults, String condition) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        return getEntityManager().createQuery("select a from " + this.entityName + " a where " + condition).setFirstResult(firstResult)
                .setMaxResults(maxResults).getResultList();
    }

    @Override
    public List<Tp> findLast(int n) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        // Last means highest id: ordering by the id field descending and taking n rows gives, for
        // n = 3, the three largest ids.
        return getEntityManager().createQuery("select a from " + this.entityName + " a order by " + this.entityIdField.getName() + " desc")
                .setFirstResult(0)
                .setMaxResults(n)
                .getResultList();
    }

    @Override
    public List<Tp> findLast(String condition, int n) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        return getEntityManager().createQuery("select a from " + this.entityName + " a where " + condition + " order by " + this.entityIdField.getName() + " desc")
                .setFirstResult(0)
                .setMaxResults(n).getResultList();
    }

    @Override
    public List<Tp> findLast(String condition, int n, Object... argv) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        Query query = getEntityManager().createQuery("select a from " + this.entityName + " a "
                + " where " + condition + " order by " + this.entityIdField.getName() + " desc").setFirstResult(0).setMaxResults(n);
        for (int i = 0; i < argv.length; i++) {
            // Parameters are bound after paging is set; the order does not affect the result.
            query.setParameter(i + 1, argv[i]);
        }
        return query.getResultList();
    }

    @Override
    public Tp getReference(long id) {
        // Sets no route; JPA may return an uninitialised proxy that throws EntityNotFoundException
        // on first access if the row is absent.
        return getEntityManager().getReference(this.entityClass, id);
    }

    @Override
    public void refreshObject(Tp object) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        // Overwrites the managed object's state with what the database holds, which discards
        // unflushed changes.
        getEntityManager().refresh(object);
    }

    @Override
    public void flushContext() {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        getEntityManager().flush();
    }

    @Override
    public Tp addObject(Tp object) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        // Persist makes the passed instance managed, so the caller's reference is returned as is.
        getEntityManager().persist(object);
        return object;
    }

    @Override
    public void removeObject(Tp object) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        getEntityManager().remove(object);
    }

    @Override
    public Tp mergeObject(Tp object) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        // The argument stays detached; only the returned copy is tracked.
        return getEntityManager().merge(object);
    }

    @Override
    public int count() {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        // JPQL count yields a Long, narrowed here to int.
        return ((Long) getEntityManager().createQuery("select count(a) from " + this.entityName + " a").getSingleResult()).intValue();
    }

    @Override
    public int count(String condition) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        return ((Long) getEntityManager().createQuery("select count(a) from " + this.entityName + " a where " + condition).getSingleResult()).intValue();
    }

    @Override
    public int count(String condition, Object... argv) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        Query query = getEntityManager().createQuery("select count(a) from " + this.entityName + " a where " + condition);
        for (int i = 0; i < argv.length; i++) {
            query.setParameter(i + 1, argv[i]);
        }
        return ((Long) query.getSingleResult()).intValue();
    }

    @Override
    public List<Tp> findAll(String condition, Object... argv) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        Query query = getEntityManager().createQuery("select a from " + this.entityName + " a where " + condition);
        for (int i = 0; i < argv.length; i++) {
            query.setParameter(i + 1, argv[i]);
        }
        return query.getResultList();
    }

    @Override
    public List<Tp> findAll(int firstResult, int maxResults, String condition, Object... argv) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        Query query = getEntityManager().createQuery("select a from " + this.entityName + " a where " + condition);
        query.setFirstResult(firstResult).setMaxResults(maxResults);
        for (int i = 0; i < argv.length; i++) {
            query.setParameter(i + 1, argv[i]);
        }
        return query.getResultList();
    }

    public abstract void setEntityManager(EntityManager entityManager);

    /**
     * Passed to IsolatedEntityService on every getEntityManager call to pick the manager.
     */
    public abstract String getPersistenceUnitName();

    @Override
    public Tp findOne() {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        Query query = getEntityManager().createQuery("select a from " + this.entityName + " a");
        query.setFirstResult(0).setMaxResults(1);
        List<Tp> resultList = query.getResultList();
        if (resultList.isEmpty()) {
            return null;
        }

        return resultList.get(0);
    }

    @Override
    public Tp findOne(String condition) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        Query query = getEntityManager().createQuery("select a from " + this.entityName + " a where " + condition);
        query.setFirstResult(0).setMaxResults(1);
        List<Tp> resultList = query.getResultList();
        if (resultList.isEmpty()) {
            return null;
        }

        return resultList.get(0);
    }

    @Override
    public Tp findOne(String condition, Object... argv) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        Query query = getEntityManager().createQuery("select a from " + this.entityName + " a where " + condition);
        for (int i = 0; i < argv.length; i++) {
            query.setParameter(i + 1, argv[i]);
        }
        query.setFirstResult(0).setMaxResults(1);
        List<Tp> resultList = query.getResultList();
        if (resultList.isEmpty()) {
            return null;
        }

        return resultList.get(0);
    }

    @Override
    public Tp findObject(Object id) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        return getEntityManager().find(this.entityClass, id);
    }

    @Override
    public Query query(String query) {
        // Only builds the Query; the caller runs it later, after the switcher was set to master
        // here.
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        return getEntityManager().createQuery(query);
    }

    @Override
    public Query nativeQuery(String query, Object... argv) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        // Native SQL is passed unchanged to the database, with positional parameters bound the
        // same way as JPQL.
        Query qu = getEntityManager().createNativeQuery(query);
        for (int i = 0; i < argv.length; i++) {
            qu.setParameter(i + 1, argv[i]);
        }
        return qu;
    }

    @Override
    public Query query(String query, Object... argv) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        Query qu = getEntityManager().createQuery(query);
        for (int i = 0; i < argv.length; i++) {
            qu.setParameter(i + 1, argv[i]);
        }
        return qu;
    }

    @Override
    public ListData<Tp> list(int firstResult, int maxResults, String condition, Object... argv) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        ListData<Tp> ds = new ListData<Tp>();
        ds.setList(findAll(firstResult, maxResults, condition, argv));
        ds.setTotal(count(condition, argv));
        if (maxResults != 0) {
            ds.setTotalPage((ds.getTotal() - 1L) / maxResults);
            ds.setPage(firstResult / maxResults);
        }
        return ds;
    }

    @Override
    public ListData<Tp> list(int firstResult, int maxResults) {
        OTHERMasterSlaveDataSourceSwitcher.setSlave();
        ListData<Tp> ds = new ListData<Tp>();
        ds.setList(findAll(firstResult, maxResults));
        ds.setTotal(count());
        if (maxResults != 0) {
            ds.setTotalPage((ds.getTotal() - 1L) / maxResults);
            ds.setPage(firstResult / maxResults);
        }
        return ds;
    }

    @Override
    public Tp saveOrUpdateObject(Tp object) {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        EntityManager selectedEntityManager = getEntityManager();
        if (selectedEntityManager.contains(object)) {
            selectedEntityManager.merge(object);
        } else {
            // a detached object of a stored row is merged, and its managed copy returned
            Object id = selectedEntityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(object);
            if (id != null && selectedEntityManager.find(object.getClass(), id) != null) {
                return selectedEntityManager.merge(object);
            }
            selectedEntityManager.persist(object);
        }
        return object;
    }

    @Override
    public void beginTransaction() {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        // Resource-local transaction API; JPA throws IllegalStateException here for a JTA-managed
        // entity manager. Begin, commit and rollback each call getEntityManager afresh, so they
        // need it to return the manager that began the transaction.
        getEntityManager().getTransaction().begin();
    }

    @Override
    public void commitTransaction() {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        getEntityManager().getTransaction().commit();
    }

    @Override
    public void rollbackTransaction() {
        OTHERMasterSlaveDataSourceSwitcher.setMaster();
        getEntityManager().getTransaction().rollback();
    }

}
