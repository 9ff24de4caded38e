package org.fennolor.other.platform.server;

import java.util.Date;

import org.fennolor.other.core.dao.CommonDao;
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
	public OTHERWebServerInfo saveServerInfo(String sname, String key,
			String type) {
			// The host url is the lookup key, so one record exists per url.
			OTHERWebServerInfo info=otherWebServerInfoDao.findOne("hosturl=?",sname);
			if(info==null){
				info=new OTHERWebServerInfo();
				info.setSecret(key);
				info.setType(OTHERWebServerType.valueOf(type));
				info.setCreatetime(new Date());
				// For sname "X" the api becomes "X/gateway/api/jsonrpc.jsp".
				info.setHostapi(sname+"/gateway/api/jsonrpc.jsp");
				info.setHosturl(sname);
				info.setVaildinfo(true);
				otherWebServerInfoDao.addObject(info);
			}else{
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
