/*
 * Issues increasing numbers per key, kept separately for each context application and for calls
 * without one. Each call takes the lock, reads the highest-valued record for the key, and either
 * creates it at 1 or advances it by the stored step, merging within the caller's transaction.
 */
package org.fennolor.other.platform.server;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.es.IsolatedEntityService;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.model.server.ServerApplication;
import org.fennolor.other.model.utils.ServerSequence;
import org.apache.commons.lang.math.RandomUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service("serverSequenceService")
public class ServerSequenceServiceImpl implements ServerSequenceService{
	
	@Autowired
	private CommonDao<ServerSequence> serverSequenceDao;

	@Autowired
	private IsolatedEntityService isolatedEntityService;

	/**
	 * Upper bound of the random step, and the first step given to a new sequence.
	 */
	private final int default_seq_index=5;
	
	private final int default_seq_start=1;

	/**
	 * Held from the read until the transaction has ended, so the next caller reads the stored
	 * value.
	 */
	private final ReentrantLock sequenceLock = new ReentrantLock();

	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public long getNextSequence(String key) {
		sequenceLock.lock();
		// The unlock is tied to transaction completion, so the lock is released only after commit
		// or rollback. Registering it needs the synchronization that REQUIRED propagation
		// activates.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
			@Override
			public void afterCompletion(int status) {
				sequenceLock.unlock();
			}
		});
		
		ServerSequence theSeq=null;
		
		ServerApplication serverApplication=isolatedEntityService.getContextApplication();
		
		if(serverApplication==null){
			theSeq=serverSequenceDao.findOne("seqKey=? and appID is null order by value desc", key);
		}else{
			theSeq=serverSequenceDao.findOne("seqKey=? and appID = ? order by value desc", key,
					serverApplication.getAppID());
		}
		
		if(theSeq==null){
			theSeq=new ServerSequence();
			theSeq.setSeqKey(key);
			theSeq.setAppID(serverApplication==null?null:serverApplication.getAppID());
			theSeq.setTheLocalServer(OTHERWebSystemInstance.hostAddress);
			theSeq.setValue(default_seq_start);
			theSeq.setSeqIndex(default_seq_index);
			theSeq.setTimestamp(System.currentTimeMillis());
			serverSequenceDao.addObject(theSeq);
			return default_seq_start;
		}
		
		// A new sequence returns 1, then 1+5=6. With an old step of 5 and a draw of 2, the new
		// step is 1+(7%5)=3, so the next call returns 9; steps stay within 1 to 5, so values
		// strictly increase.
		theSeq.setValue(theSeq.getValue()+theSeq.getSeqIndex());
		// next step is a random value between 1 and default_seq_index
		theSeq.setSeqIndex(1+((theSeq.getSeqIndex()+RandomUtils.nextInt(default_seq_index))%default_seq_index));
		theSeq.setTimestamp(System.currentTimeMillis());
		serverSequenceDao.mergeObject(theSeq);
		
		return theSeq.getValue();
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public List<ServerSequence> listAllSequence() {
		return serverSequenceDao.findAll("theLocalServer=?", new Object[]{OTHERWebSystemInstance.hostAddress});
	}
	
}
