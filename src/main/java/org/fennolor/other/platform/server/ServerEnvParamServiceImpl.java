package org.fennolor.other.platform.server;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERMapUtils;
import org.fennolor.other.core.utils.OTHERReflectionUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.model.utils.ServerEnv;
import org.fennolor.other.model.utils.ServerEnvParam;
import org.apache.commons.beanutils.ConvertUtils;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>the tool to manage server running env parameters on each server with OTHER system.</p>
 * <p>the class will first search and load all properties set with @{@link ServerEnv}, then add 
 * them into database if no such key found in the local server.</p>
 * <p>when changing parameters corresponding to a certain bean, the class will search all beans 
 * that own such parameter key and set it step by step. this may take some time or cause errors.</p>
 * <p>if a bean is a JDK dynamic proxy, the original bean is taken from the proxy to read its fields.</p>
 */
@Service("serverEnvParamService")
public class ServerEnvParamServiceImpl implements BeanPostProcessor, ServerEnvParamService {
	
	@Autowired
	private CommonDao<ServerEnvParam> serverEnvParamDao;
	
	/**
	 * manage relation between bean(s) and their fields with annotations(s)
	 */
	private class ServerEnvInfo{
		/**
		 * The unwrapped target bean, not the proxy, so field writes reach the object that declares
		 * the field.
		 */
		protected Object owner;
		protected Field field;
		protected ServerEnv anno;
	}
	
	/**
	 * pools of all annotated field(s), keyed by parameter key
	 */
	private final Map<String, List<ServerEnvInfo>> serverEnvInfoPool=new ConcurrentHashMap<String, List<ServerEnvInfo>>();

	/**
	 * Rows are scoped to this server's host address, so each server keeps its own parameter
	 * values.
	 */
	@Override
	public List<ServerEnvParam> listAllEnvParams() {
		return serverEnvParamDao.findAll("theLocalServer=?", new Object[]{OTHERWebSystemInstance.hostAddress});
	}

	
	@Override
	public ServerEnvParam getEnvParam(String key) {
		return serverEnvParamDao.findOne("theLocalServer=? and paramKey = ?", OTHERWebSystemInstance.hostAddress,key);
	}


	
	/**
	 * Each entry goes through setEnvParam, so keys with no stored row or no registered field are
	 * skipped and only logged.
	 */
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public void triggerBeforeInitEvent(Map<String, String> predefinedProperties) {
		if(predefinedProperties==null){
			OTHERWebSystemInstance.log("no predefined properties found");
			return ;
		}
		for(Map.Entry<String,String> propertyEntry:predefinedProperties.entrySet()){
			setEnvParam(propertyEntry.getKey(), propertyEntry.getValue());
		}
	}


	/**
	 * Returns null for an empty key, a key with no row for this server, a key with no registered
	 * field, or a failed field write; it never creates a row.
	 */
	@Override
	@Transactional(propagation=Propagation.SUPPORTS)
	public ServerEnvParam setEnvParam(String key, String value) {
		if(OTHERStringUtils.isEmpty(key)){
			return null;
		}
		ServerEnvParam envParam=
				serverEnvParamDao.findOne("theLocalServer=? and paramKey=?", OTHERWebSystemInstance.hostAddress,key);
		if(envParam==null){
			return null;
		}
		if(serverEnvInfoPool.containsKey(key)){
				envParam.setParamValue(value);
				// Every bean registered under the key receives the value; a failure returns here,
				// so beans already set keep the new value and the row is not merged.
				for(ServerEnvInfo sinfo:serverEnvInfoPool.get(key)){
					try {
						setEnvInfoWithParam(envParam,sinfo);
					} catch (Throwable ex) {
						OTHERWebSystemInstance.log(ex);
						return null;
					}
				}
				serverEnvParamDao.mergeObject(envParam);
				return envParam;
		}else{
			OTHERWebSystemInstance.log("no such bean found for key : "+key);
			return null;
		}
	}


	@Override
	public String getEnvParamValue(String key) {
		ServerEnvParam envParam=getEnvParam(key);
		if(envParam==null){
			return null;
		}
		return envParam.getParamValue();
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	//sync the bean's @ServerEnv fields with the parameters stored for the local server
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		
		// A JDK proxy exposes only interfaces, so fields are read from its target; if the target
		// cannot be obtained the bean is returned unchanged.
		Object owner=null;
		if(AopUtils.isJdkDynamicProxy(bean)){
			try {
				owner=((Advised)bean).getTargetSource().getTarget();
			} catch (Exception ex) {
				OTHERWebSystemInstance.log(ex);
				return bean;
			}
		}else{
			owner=bean;
		}
		
		// Only fields declared on the class itself are scanned, not inherited ones.
		Field[] declaredFields=owner.getClass().getDeclaredFields();
		for(Field fld:declaredFields){
			if(fld.isAnnotationPresent(ServerEnv.class)){
				ServerEnv anno=fld.getAnnotation(ServerEnv.class);
				if(OTHERStringUtils.isNotEmpty(anno.key())){
					ServerEnvInfo serverEnvInfo=new ServerEnvInfo();
					serverEnvInfo.anno=anno;
					serverEnvInfo.field=fld;
					serverEnvInfo.owner=owner;
					ServerEnvParam envParam=serverEnvParamDao.
							findOne("theLocalServer=? and paramKey=?", 
							OTHERWebSystemInstance.hostAddress,anno.key());
					if(envParam==null){
						envParam=new ServerEnvParam();
						envParam.setDefaultValue(anno.defaultVal());
						// Primitive types are stored by wrapper class name because Class.forName
						// cannot load names such as int when the value is applied later.
						if(fld.getType().isPrimitive()){
							envParam.setParamClass(OTHERReflectionUtils.getPrimativeWrapperClass(fld.getType()).getName());
						}else{
							envParam.setParamClass(fld.getType().getName());
						}
						fld.setAccessible(true);
						envParam.setParamKey(anno.key());
						envParam.setTheLocalServer(OTHERWebSystemInstance.hostAddress);
						// With no default, the field's current value is stored, with null as an
						// empty string; with a default, a type that
						// OTHERReflectionUtils.isPrimitive accepts is set to the converted default
						// first.
						if(OTHERStringUtils.isEmpty(anno.defaultVal())){
							try {
								Object value=fld.get(owner);
								if(value==null){
									envParam.setParamValue("");
								}else{
									envParam.setParamValue(value.toString());
								}
							} catch (Exception ex) {
								OTHERWebSystemInstance.log(ex);
								continue;
							}
						}else if(OTHERReflectionUtils.isPrimitive(fld.getType())){
							Object converted=ConvertUtils.convert(anno.defaultVal(), fld.getType());
							try {
								fld.set(owner, converted);
								envParam.setParamValue(anno.defaultVal());
							} catch (Exception ex) {
								OTHERWebSystemInstance.log(ex);
								continue;
							}
						}
						// Any continue in this branch skips the pool registration below, so
						// setEnvParam later rejects this key for this bean.
						try{
							serverEnvParamDao.addObject(envParam);
						}catch(Exception ex){
							OTHERWebSystemInstance.log(ex);
							continue;
						}
					}else{
						// Default and class are refreshed from the annotation before the stored
						// value is pushed into the field; failures here are only logged and the
						// field is still registered.
						envParam.setDefaultValue(anno.defaultVal());
						if(fld.getType().isPrimitive()){
							envParam.setParamClass(OTHERReflectionUtils.getPrimativeWrapperClass(fld.getType()).getName());
						}else{
							envParam.setParamClass(fld.getType().getName());
						}
						
						try {
							setEnvInfoWithParam(envParam, serverEnvInfo);
						} catch (Throwable ex) {
							OTHERWebSystemInstance.log(ex);
						}
						try{
							serverEnvParamDao.mergeObject(envParam);
						}catch(Exception ex){
							OTHERWebSystemInstance.log(ex);
						}
					}
					OTHERMapUtils.addObjectToListedMapTree(serverEnvInfoPool, anno.key(), serverEnvInfo);
				}
			}
		}
		
		return bean;
	}

	/**
	 * set env by converting the param value and setting the field. 
	 * if field is a string and param value is null, set null to field
	 * @param param
	 * @param info
	 * @throws Throwable 
	 */
	private void setEnvInfoWithParam(ServerEnvParam param,ServerEnvInfo info) throws Throwable {
		if(!info.field.isAccessible()){
			info.field.setAccessible(true);
		}
		if(OTHERStringUtils.isNotEmpty(param.getParamValue())){
			info.field.set(info.owner, 
					ConvertUtils.convert(param.getParamValue(), Class.forName(param.getParamClass())));
		}else if(info.field.getType().equals(String.class)){
			if(param.getParamValue()!=null){
				info.field.set(info.owner, param.getParamValue());
			}else{
				info.field.set(info.owner, null);
			}
		}
	}
	

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		return bean;
	}

	
}
