/*
 * Stores key entities together with a history of version records: adding or merging a key also
 * persists a new value row with a Base64 snapshot of the key, its encoded id, a timestamp and
 * removed=false. Removing keys deletes them but only marks their version rows as removed, so the
 * history stays. Every inherited pair add, merge and remove throws, leaving addObject, mergeObject
 * and the remove methods as the write path. Queries target the key entity under the alias a, take
 * a JPQL condition string and bind arguments in order to positional parameters starting at 1.
 */
package org.fennolor.other.core.dao.daobase;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;

import org.fennolor.other.core.dao.VersionStorageObjectDao;
import org.fennolor.other.core.data.VersionStorageObject;
import org.fennolor.other.core.data.collection.ListData;
import org.fennolor.other.core.data.exception.OTHEROperationNotSupported;
import org.fennolor.other.core.utils.OTHERStringUtils;

/**
 * Keeps the inherited class resolution, so a concrete subclass must name the key type first and
 * the version record type second.
 */
public abstract class AbstractVersionStorageObjectDaoBase<Kp extends Serializable, Vp extends VersionStorageObject<Kp>> extends AbstractPairDaoBase<Kp, Vp> implements VersionStorageObjectDao<Kp,Vp>{
    
    /**
     * Reads the key's id through the field opened in the constructor and encodes it as Base64; the
     * key class must have an id field, and reflection errors propagate as checked exceptions.
     */
    public String getObjectKeyIdString(Object obj) throws Exception {
        return OTHERStringUtils.forcedGetBase64StringFromObject(entityKeyIdField.get(obj));
    }
    
    @Override
    public int removeAll() {
        // Deletes every key row but only marks the version rows as removed, so the returned count
        // covers keys alone.
        int recordnumber = this.em.createQuery("delete " + this.entityKeyName).executeUpdate();
        this.em.createQuery("update " + this.entityValueName + " v set v.removed=?").setParameter(1,true).executeUpdate();
        return recordnumber;
    }
    
    @Override
    public void removePair(Kp key, Vp value){
        throw new OTHEROperationNotSupported("Versioned Object Pair Remove Not Supported");
    }
    
    @Override
    public void removePair(Map<Kp, Vp> target){
        throw new OTHEROperationNotSupported("Versioned Object Pair Remove Not Supported");
    }

    @Override
    public Map.Entry<Kp, Vp> forceAddPair(Object key, Object value){
        throw new OTHEROperationNotSupported("Versioned Object Pair Force Add Not Supported");
    }

    @Override
    public Map.Entry<Kp, Vp> addPair(Kp key, Vp value){
        throw new OTHEROperationNotSupported("Versioned Object Pair Add Not Supported");
    }

    @Override
    public Map<Kp, Vp> addPair(Map<Kp, Vp> target){
        throw new OTHEROperationNotSupported("Versioned Object Pair Add Not Supported");
    }

    @Override
    public Map.Entry<Kp, Vp> mergePair(Kp key, Vp value){
        throw new OTHEROperationNotSupported("Versioned Object Pair Merge Not Supported");
    }

    @Override
    public Map.Entry<Kp, Vp> forceMergePair(Object key, Object value){
        throw new OTHEROperationNotSupported("Versioned Object Pair Force Merge Not Supported");
    }
    
    @Override
    public Kp addObject(Kp key){
        try {
            // newInstance needs an accessible no-argument constructor on the value class.
            Vp vo = this.entityValueClass.newInstance();
            // data holds the encoded form of the whole key object, and keyid holds its encoded id,
            // which lets version rows be matched to a key by id.
            vo.setData(OTHERStringUtils.getBase64StringFromObject(key));
            vo.setKeyid(this.getObjectKeyIdString(key));
            vo.setKey(key);
            vo.setVersion(new Date());
            vo.setRemoved(false);
            // The version row is persisted before the key.
            em.persist(vo);
            em.persist(key);
            return key;
        } catch (Exception ex) {
            // Checked reflection and encoding exceptions are wrapped, so callers need not declare
            // them.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Kp forceAddObject(Object obj){
        // The cast erases to Serializable, so any serializable object passes here and a
        // non-serializable one fails with ClassCastException.
        return this.addObject((Kp)obj);
    }

    @Override
    public Kp mergeObject(Kp key) {
        try {
            // Each call adds a new version row and never updates an old one, so merging the same
            // key three times leaves three version records.
            Vp vo = this.entityValueClass.newInstance();
            vo.setKey(key);
            vo.setData(OTHERStringUtils.getBase64StringFromObject(key));
            vo.setKeyid(this.getObjectKeyIdString(key));
            vo.setVersion(new Date());
            vo.setRemoved(false);
            this.em.persist(vo);
            // Returns the argument, not the managed copy that em.merge produces.
            this.em.merge(key);
            return key;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void removeObject(Kp key) {
        try {
            // Marks every version row of this key as removed, then deletes the key; em.remove
            // needs a managed instance, so a detached key fails.
            this.em.createQuery("update "+entityValueName+" v set v.removed=? where v.key=?").setParameter(1, true).setParameter(2, key).executeUpdate();
            this.em.remove(key);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Kp findObject(long id){
        // The long is boxed to Long, which must match the key's id type; find returns null when no
        // row exists.
        return this.em.find(this.entityKeyClass, id);
    }

    @Override
    public Kp findObject(Object id){
        return this.em.find(this.entityKeyClass, id);
    }
    
    @Override
    public int count() {
        // JPQL count yields a Long, which is narrowed to int here.
        return ((Long) em.createQuery("select count(a) from " + entityKeyName + " a").getSingleResult()).intValue();
    }

    @Override
    public int count(String condition) {
        return ((Long) em.createQuery("select count(a) from " + entityKeyName + " a where " + condition).getSingleResult()).intValue();
    }

    @Override
    public int count(String condition, Object... argv) {
        // Conditions refer to the key entity as a; argv[0] binds to ?1 and argv[1] to ?2, e.g.
        // "a.name=?1 and a.size>?2" with ("x", 3).
        Query query = em.createQuery("select count(a) from " + entityKeyName + " a where " + condition);
        for (int i = 0; i < argv.length; ++i) {
            query.setParameter(i + 1, argv[i]);
        }
        return ((Long) query.getSingleResult()).intValue();
    }

    @Override
    public List<Kp> findAll(String condition, Object... argv) {
        Query query = em.createQuery("select a from " + entityKeyName + " a where " + condition);
        for (int i = 0; i < argv.length; ++i) {
            query.setParameter(i + 1, argv[i]);
        }
        return query.getResultList();
    }

    @Override
    public List<Kp> findAll(int firstResult, int maxResults, String condition, Object... argv) {
        Query query = em.createQuery("select a from " + entityKeyName + " a where " + condition);
        // firstResult is the zero-based first row and maxResults the row limit: firstResult 20
        // with maxResults 10 returns rows 20 to 29.
        query.setFirstResult(firstResult).setMaxResults(maxResults);
        for (int i = 0; i < argv.length; ++i) {
            query.setParameter(i + 1, argv[i]);
        }
        return query.getResultList();
    }

    @Override
    public Kp findOne() {
        // With no order by, the database decides which row comes first; null is returned when no
        // key exists.
        Query query = em.createQuery("select a from " + entityKeyName + " a");
        query.setFirstResult(0).setMaxResults(1);
        List<Kp> resultList = query.getResultList();
        if (resultList.isEmpty()) {
            return null;
        }
        return resultList.get(0);
    }

    @Override
    public Kp findOne(String condition) {
        Query query = em.createQuery("select a from " + entityKeyName + " a where " + condition);
        query.setFirstResult(0).setMaxResults(1);
        List<Kp> resultList = query.getResultList();
        if (resultList.isEmpty()) {
            return null;
        }
        return resultList.get(0);
    }
    
    @Override
    public Kp findOne(String condition, Object... argv) {
        Query query = em.createQuery("select a from " + entityKeyName + " a where " + condition);
        for (int i = 0; i < argv.length; ++i) {
            query.setParameter(i + 1, argv[i]);
        }
        query.setFirstResult(0).setMaxResults(1);
        List<Kp> resultList = query.getResultList();
        if (resultList.isEmpty()) {
            return null;
        }
        return resultList.get(0);
    }

    @Override
    public List<Kp> findAll(String condition) {
        return em.createQuery("select a from " + entityKeyName + " a where " + condition).getResultList();
    }

    @Override
    public List<Kp> findAll() {
        return em.createQuery("select a from " + entityKeyName + " a").getResultList();
    }

    @Override
    public List<Kp> findAll(int firstResult, int maxResults) {
        return em.createQuery("select a from " + entityKeyName + " a").setFirstResult(firstResult).setMaxResults(maxResults).getResultList();
    }

    @Override
    public List<Kp> findAll(int firstResult, int maxResults, String condition) {
        return em.createQuery("select a from " + entityKeyName + " a where " + condition)
                 .setFirstResult(firstResult).setMaxResults(maxResults)
                 .getResultList();
    }

    @Override
    public List<Kp> findLast(int n) {
        // Uses the id field's Java name as the sort property, so the n highest ids come first: ids
        // 1 to 10 with n 3 give 10, 9, 8.
        return em.createQuery("select a from " + entityKeyName + " a order by a." + entityKeyIdField.getName() + " desc")
                 .setFirstResult(0).setMaxResults(n)
                 .getResultList();
    }

    @Override
    public List<Kp> findLast(String condition, int n) {
        return em.createQuery("select a from " + entityKeyName + " a where "
                     + condition + " order by a." + entityKeyIdField.getName() + " desc")
                     .setFirstResult(0).setMaxResults(n)
                     .getResultList();
    }

    public Query query(String query){
        // Runs any JPQL text as given, not limited to this entity.
        return em.createQuery(query);
    }

    public Query query(String query, Object... argv){
        Query qu = em.createQuery(query);
        for (int i = 0; i < argv.length; ++i) {
            qu.setParameter(i + 1, argv[i]);
        }
        return qu;
    }

    @Override
    public ListData<Kp> list(int firstResult, int maxResults, String condition, Object... argv){
        // The total comes from a separate count with the same condition and arguments, so it
        // covers all matches: 95 matches with firstResult 20 and maxResults 10 give 10 items and a
        // total of 95.
        ListData<Kp> ds = new ListData<>();
        ds.setList(findAll(firstResult, maxResults, condition, argv));
        ds.setTotal(count(condition, argv));
        return ds;
    }

    @Override
    public ListData<Kp> list(int firstResult, int maxResults){
        ListData<Kp> ds = new ListData<>();
        ds.setList(findAll(firstResult, maxResults));
        ds.setTotal(count());
        return ds;
    }

    @Override
    public int removeIf(String condition) {
        // The same condition text is added to an update on the value entity (alias v) and to a
        // delete on the key entity (no alias), so it must be valid in both; the delete count is
        // returned.
        em.createQuery("update "+entityValueName+" v set v.removed=? where " + condition)
                .setParameter(1, true)
                .executeUpdate();
        return em.createQuery("delete "+entityKeyName+" where "+condition).executeUpdate();
    }

    @Override
    public int removeAll(String condition, Object... argv) {
        Query flagQuery = em.createQuery("update "+entityValueName+" v set v.removed=? where " + condition);
        flagQuery.setParameter(1, true);
        // parameter 1 is the removed flag, so the condition arguments start at 2
        for (int i = 0; i < argv.length; ++i) {
            flagQuery.setParameter(i + 2, argv[i]);
        }
        flagQuery.executeUpdate();
        
        // Here the condition's arguments bind from position 1, and only deleted keys are counted.
        Query deleteQuery = em.createQuery("delete "+entityKeyName+" where " + condition);
        for (int i = 0; i < argv.length; ++i) {
            deleteQuery.setParameter(i + 1, argv[i]);
        }
        return deleteQuery.executeUpdate();
    }

    @Override
    public int removeObject(List<Kp> target){
        // Runs one update and one remove for each key; the return value is the list size, not the
        // number of rows affected.
        for(Kp itr : target){
            this.removeObject(itr);
        }
        return target.size();
    }

    @Override
    public Kp getReference(long id){
        // Returns a reference without loading it; a missing row typically surfaces as
        // EntityNotFoundException when the state is first accessed.
        return this.em.getReference(entityKeyClass, id);
    }

    @Override
    public void refreshObject(Kp object){
        // Reloads the key's state from the database and discards unsaved changes; the object must
        // be managed.
        em.refresh(object);
    }

    @Override
    public List<Kp> findLast(String condition, int n, Object... argv) {
        // Same as findLast(condition, n), with argv bound to ?1 onward.
        Query query = em.createQuery("select a from "+entityKeyName+" a  where " + condition + " order by a." + entityKeyIdField.getName()+" desc")
                .setFirstResult(0).setMaxResults(n);
        for (int i = 0; i < argv.length; ++i) {
            query.setParameter(i + 1, argv[i]);
        }
        return query.getResultList();
        
    }

}
