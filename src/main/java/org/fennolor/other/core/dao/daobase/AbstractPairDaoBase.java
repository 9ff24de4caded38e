/*
 * Gives pair DAOs a JPA base in which each value entity points back to a key entity through its
 * key property. The constructor reads the key and value classes from the subclass's type
 * arguments, derives their JPQL entity names and finds their id fields, and every query string is
 * later built from those names. Subclasses supply the EntityManager through setEntityManager, and
 * it must be set before any method that uses em. Writes go through persist or merge on that
 * manager, while the find methods join both entities on v.key=k and group the values under their
 * key.
 */
package org.fennolor.other.core.dao.daobase;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.fennolor.other.core.dao.CommonPairDao;
import org.fennolor.other.core.data.PairAccessor;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERReflectionUtils;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

/**
 * Kp is the key entity and Vp the value entity, which exposes getKey and setKey to link back to
 * its key.
 */
public abstract class AbstractPairDaoBase<Kp, Vp extends PairAccessor<Kp>> implements CommonPairDao<Kp, Vp>{
    
    /**
     * Taken from the first type argument in the constructor and passed to reflection and find
     * calls.
     */
    protected Class<Kp> entityKeyClass;
    /**
     * Unqualified class name, used as the entity name in every JPQL string built here.
     */
    protected String entityKeyName;
    /**
     * Id field of the key class, opened in the constructor; subclasses read its value reflectively
     * and use its name as the property to order by.
     */
    protected Field entityKeyIdField;
    
    /**
     * Taken from the second type argument; subclasses instantiate it to create value records.
     */
    protected Class<Vp> entityValueClass;
    protected String entityValueName;
    protected Field entityValueIdField;
    
    /**
     * The direct generic superclass of the runtime class must carry the key type first and the
     * value type second, otherwise the ParameterizedType cast or the Class cast fails.
     */
    @SuppressWarnings("unchecked")
    public AbstractPairDaoBase(){
        if(AopUtils.isAopProxy(this)){//Compatible with Spring AOP
            if(AopUtils.isJdkDynamicProxy(this)){
                try{
                    Class<?> handlerClass = ((Advised)this).getTargetSource().getTarget().getClass();
                    entityKeyClass = (Class<Kp>)((ParameterizedType)handlerClass.getGenericSuperclass()).getActualTypeArguments()[0];
                    entityValueClass = (Class<Vp>)((ParameterizedType)handlerClass.getGenericSuperclass()).getActualTypeArguments()[1];
                }catch(Exception ex){
                    OTHERWebSystemInstance.log(ex);
                }
            }else if(AopUtils.isCglibProxy(this)){
                // A CGLIB proxy is a generated subclass, so the DAO's own class is one level up
                // and its generic superclass holds the arguments.
                entityKeyClass = (Class<Kp>)((ParameterizedType)getClass().getSuperclass().getGenericSuperclass()).getActualTypeArguments()[0];
                entityValueClass = (Class<Vp>)((ParameterizedType)getClass().getSuperclass().getGenericSuperclass()).getActualTypeArguments()[1];
            }
        }else{
            // A plain instance: for example, OrderDao extends PairDaoBase<Order, OrderLine> gives
            // Order as the key class and OrderLine as the value class.
            entityKeyClass = (Class<Kp>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            entityValueClass = (Class<Vp>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[1];
        }
        // Removes the package name and then the dot left in front: "a.b.Order" becomes ".Order"
        // and then "Order"; a nested class keeps its $ form, such as "Outer$Inner".
        entityKeyName = entityKeyClass.getName().replace(entityKeyClass.getPackage().getName(),"").substring(1);
        entityKeyIdField = OTHERReflectionUtils.getIdFieldFromClass(entityKeyClass);
        entityValueName = entityValueClass.getName().replace(entityValueClass.getPackage().getName(),"").substring(1);
        entityValueIdField = OTHERReflectionUtils.getIdFieldFromClass(entityValueClass);
        // An id field may be absent, so each one is opened only when found; setAccessible lets
        // private id fields be read reflectively later.
        if(entityKeyIdField!=null)entityKeyIdField.setAccessible(true);
        if(entityValueIdField!=null)entityValueIdField.setAccessible(true);
    }
    
    /**
     * Implementations store the given manager in em, which every method below depends on.
     */
    public abstract void setEntityManager(EntityManager entityMan);
    
    /**
     * Null until setEntityManager runs; it is shared by every query and write in this class and
     * its subclasses.
     */
    protected EntityManager em;

    @Override
    public int removeAll() {
        // Values are deleted first because they reference keys through v.key, so keys go only once
        // nothing points at them; the result adds both counts, e.g. 7 values and 3 keys return 10.
        int recordnumber = em.createQuery("delete "+entityValueName).executeUpdate();
        recordnumber+=em.createQuery("delete "+entityKeyName).executeUpdate();
        return recordnumber;
    }

    @Override
    public Map.Entry<Kp, Vp> addPair(Kp key, Vp value) {
        // Links the value to this key before either is persisted, so the stored value points at
        // the key being added.
        value.setKey(key);
        em.persist(key);
        em.persist(value);
        return new AbstractMap.SimpleEntry<>(key,value);
    }

    @Override
    public Map<Kp, Vp> addPair(Map<Kp, Vp> target) {
        // The result is a ConcurrentHashMap, so the order of target is not kept and null keys or
        // values cannot be stored in it.
        Map<Kp, Vp> rmap = new ConcurrentHashMap<>();
        for(Map.Entry<Kp,Vp> es : target.entrySet()){
            Map.Entry<Kp,Vp> entry =this.addPair(es.getKey(),es.getValue());
            if(entry!=null)rmap.put(entry.getKey(),entry.getValue());
        }
        return rmap;
    }

    @Override
    public Map.Entry<Kp, Vp> forceAddPair(Object key, Object value) {
        // Unlike addPair, this does not link the value to the key and takes untyped objects; the
        // casts are unchecked, so a wrong type shows up only when the caller reads the entry.
        em.persist(key);
        em.persist(value);
        return new AbstractMap.SimpleEntry<>((Kp)key,(Vp)value);
    }
    
    @Override
    public Map.Entry<Kp, Vp> mergePair(Kp key, Vp value){
        // Merges only when the value already points to this key by equals; otherwise nothing is
        // written and null is returned; value.getKey() must not be null.
        if(value.getKey().equals(key)){
            em.merge(key);
            em.merge(value);
            // The entry holds the arguments, not the managed copies that em.merge returns.
            return new AbstractMap.SimpleEntry<>(key,value);
        }
        return null;
    }
    
    @Override
    public Map.Entry<Kp, Vp> forceMergePair(Object key, Object value){
        // The cast erases to PairAccessor, so value must implement it or a ClassCastException is
        // thrown before any merge.
        if(((Vp)value).getKey().equals(key)){
            em.merge(key);
            em.merge(value);
            return new AbstractMap.SimpleEntry<>((Kp)key,(Vp)value);
        }
        return null;
    }

    @Override
    public Map<Kp, List<Vp>> findAllPairs() {
        // An inner join: keys with no values are left out, and each row comes back as a [key,
        // value] array.
        Query query = em.createQuery("select k,v from "+entityKeyName+" k,"+entityValueName+" v where v.key=k");
        Map<Kp, List<Vp>> map = new ConcurrentHashMap<>();
        List<Object[]> lobjs =query.getResultList();
        for(Object[] objs : lobjs){
            // Groups rows by the key's equals and hashCode: rows (K1,V1), (K1,V2), (K2,V3) give
            // {K1=[V1,V2], K2=[V3]}, with each list in row order.
            if(map.containsKey(objs[0])){
                List<Vp> vl = map.get((Kp)objs[0]);
                vl.add((Vp)objs[1]);
            }else{
                List<Vp> vl = new LinkedList<>();
                vl.add((Vp)objs[1]);
                map.put((Kp)objs[0],vl);
            }
        }
        return map;
    }
    
    @Override
    public Map<Kp, List<Vp>> findAllPairs(String condition, Object... params){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<Kp, List<Vp>> findAllPairs(int firstResult, int maxResults) {
        Query query = em.createQuery("select k,v from "+entityKeyName+" k,"+entityValueName+" v where v.key=k");
        // Paging counts joined rows, not keys. For example, firstResult 10 and maxResults 5 return
        // rows 10 to 14, so one key's values may be split across pages.
        query.setFirstResult(firstResult);
        query.setMaxResults(maxResults);
        // Grouping works as in findAllPairs(), applied only to the rows of this page.
        Map<Kp, List<Vp>> map = new ConcurrentHashMap<>();
        List<Object[]> lobjs =query.getResultList();
        for(Object[] objs : lobjs){
            if(map.containsKey(objs[0])){
                List<Vp> vl = map.get((Kp)objs[0]);
                vl.add((Vp)objs[1]);
            }else{
                List<Vp> vl = new LinkedList<>();
                vl.add((Vp)objs[1]);
                map.put((Kp)objs[0],vl);
            }
        }
        return map;
    }

    @Override
    public Map<Kp, List<Vp>> findAllPairs(int firstResult, int maxResults, String condition, Object... params){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removePair(Map<Kp, Vp> target) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removePair(Kp key, Vp value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getKeyEntityName() {
        return entityKeyName;
    }

    @Override
    public int count() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int count(String condition) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int count(String condition, Object... argv){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void refreshObject(Kp object, Vp value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void flushContext(){
        // Sends pending persist and merge operations to the database now instead of waiting for
        // commit.
        em.flush();
    }

    @Override
    public Map.Entry<Kp, Vp> findOnePair()  {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map.Entry<Kp, Vp> findOnePair(String condition){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map.Entry<Kp, Vp> findOnePair(String condition, Object... argv){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Kp> findAllKeys(int firstResult, int maxResults) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Kp> findAllKeys(String condition, Object... argv){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Kp> findAllKeys(int firstResult, int maxResults, String condition, Object... argv){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Vp> findAllValues(int firstResult, int maxResults){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Vp> findAllValues(String condition, Object... argv){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Vp> findAllValues(int firstResult, int maxResults, String condition, Object... argv){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Vp> findAllValues(Kp key, int firstResult, int maxResults){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Vp> findAllValues(Kp key, String condition, Object... argv){
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Vp> findAllValues(Kp key, int firstResult, int maxResults, String condition, Object... argv){
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
