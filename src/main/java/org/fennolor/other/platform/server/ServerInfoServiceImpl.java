/*
 * Stores and looks up server records by host URL, each holding a secret, a server type and an API
 * address. saveServerInfo inserts a record when none matches the URL and otherwise updates that
 * record, all in one required transaction; the lookup method only reads.
 */
package org.fennolor.other.platform.server;

import java.util.Date;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.model.server.OTHERWebServerInfo;
import org.fennolor.other.model.server.OTHERWebServerType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * this service implementation will just maintain current server's form gateway server and 
 * its secretKey 
 */
@Service("serverInfoService")
public class ServerInfoServiceImpl implements ServerInfoService{

	@Autowired
	private CommonDao<OTHERWebServerInfo> otherWebServerInfoDao;

	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public OTHERWebServerInfo saveServerInfo(String hostUrl, String key,
			String type) {
			OTHERWebServerInfo info=otherWebServerInfoDao.findOne("hosturl=?",hostUrl);
			if(info==null){
				info=new OTHERWebServerInfo();
				info.setSecret(key);
				// valueOf throws IllegalArgumentException when type names no constant, or
				// NullPointerException when it is null, before anything is saved.
				info.setType(OTHERWebServerType.valueOf(type));
				info.setCreatetime(new Date());
				// For hostUrl "X" the api becomes "X/gateway/api/jsonrpc.jsp".
				info.setHostapi(hostUrl+OTHERWebSystemInstance.GATEWAY_PATH);
				info.setHosturl(hostUrl);
				info.setVaildinfo(true);
				otherWebServerInfoDao.addObject(info);
			}else{
				// An existing record keeps its host API, creation time and valid flag; only type
				// and secret change.
				info.setType(OTHERWebServerType.valueOf(type));
				info.setSecret(key);
				otherWebServerInfoDao.mergeObject(info);
			}
			return info;
	}

	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public OTHERWebServerInfo getLocalServerInfoByHostUrl(String name) {
		return otherWebServerInfoDao.findOne("hosturl=?",name);
	}
	
}
