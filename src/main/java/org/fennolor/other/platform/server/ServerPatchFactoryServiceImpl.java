/*
 * Runs every pooled ServerPatchProcessor when the system initialization event arrives, passing
 * each one the local server's last update time. If any processor reports at least one change, the
 * local server record gets the current time as its update time and is merged, all within one
 * required transaction. Processors are pooled through the inherited base, each named by its
 * class's fully qualified name.
 */
package org.fennolor.other.platform.server;

import java.util.Date;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.data.support.OTHERServicePoolPostProcessorBase;
import org.fennolor.other.core.system.OTHERWebSystemInitializeEvent;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.model.server.OTHERWebServerInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("serverPatchFactoryService")
public class ServerPatchFactoryServiceImpl
    extends OTHERServicePoolPostProcessorBase<ServerPatchProcessor>
    implements ApplicationListener<OTHERWebSystemInitializeEvent>{

	@Autowired
	@Lazy
	private OTHERWebSystemService otherWebSystem;
	
	@Autowired
	private CommonDao<OTHERWebServerInfo> otherWebServerInfoDao;
	
	@Override
	public String getServiceBeanName(ServerPatchProcessor theServiceBean) {
		return theServiceBean.getClass().getName();
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public void onApplicationEvent(OTHERWebSystemInitializeEvent event) {
		OTHERWebServerInfo localServer=otherWebSystem.getLocalServerInfo();
		boolean requireUpdate=false;
		for(ServerPatchProcessor spp:servicePool.values()){
			// A failing processor is logged and skipped, so later processors still run and changes
			// reported earlier still stamp the time.
			try {
				int updates=spp.makePatch(localServer.getUpdatetime());
				if(updates>0){
					requireUpdate=true;
				}
			} catch (Throwable ex) {
				OTHERWebSystemInstance.log(ex);
			}
		}
		if(requireUpdate){
			localServer.setUpdatetime(new Date());
			otherWebServerInfoDao.mergeObject(localServer);
		}
	}
	
	
}
