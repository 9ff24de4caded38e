/*
 * Tracks load per service domain by collecting, after initialization, every bean that implements
 * ServiceLoadIndicator into a static map keyed by its domain; a later bean with the same domain
 * replaces an earlier one. Per-domain queries read that map and return zero for unknown domains.
 * System load sums factor-weighted loads, while system capacity comes from the lazily injected
 * system service.
 */
package org.fennolor.other.platform.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.fennolor.other.core.system.OTHERWebSystemService;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.format.annotation.NumberFormat;
import org.springframework.stereotype.Service;

@Service("serverLoadService")
public class ServerLoadServiceImpl implements ServerLoadService,BeanPostProcessor{

	private static Map<String,ServiceLoadIndicator> loadIndicatorPool=
			new ConcurrentHashMap<String,ServiceLoadIndicator>();
	
	@Autowired
	@Lazy
	OTHERWebSystemService otherWebSystem;
	
	
	@Override
	public int getServiceLoad(String domain) {
		if(loadIndicatorPool.containsKey(domain)){
			return loadIndicatorPool.get(domain).getLoad();
		}
		return 0;
	}

	@Override
	public int getSystemLoad() {
		int load=0;
		for(ServiceLoadIndicator ind:loadIndicatorPool.values()){
			// The compound assignment truncates to int at each step: factors 1.5 and 2.5 with
			// loads 3 and 2 give 0+4.5 as 4, then 4+5.0 as 9.
			load+=ind.getFactor()*(ind.getLoad());
		}
		return load;
	}

	@Override
	public Set<String> getServiceDomainSet() {
		// Returns the live key set of the shared map, so it also shows indicators registered
		// later.
		return loadIndicatorPool.keySet();
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		if(bean instanceof ServiceLoadIndicator){
			ServiceLoadIndicator indicator=(ServiceLoadIndicator)bean;
			loadIndicatorPool.put(indicator.getDomain(),indicator);
		}
		return bean;
	}

	@Override
	@NumberFormat(style=NumberFormat.Style.PERCENT)
	public float getSystemLoadPercentage() {
		return 100f*getSystemLoad()/otherWebSystem.getSystemCapacity();
	}

	@Override
	public int getServiceCapacity(String domain) {
		if(loadIndicatorPool.containsKey(domain)){
			return loadIndicatorPool.get(domain).getCapacity();
		}
		return 0;
	}

	@Override
	@NumberFormat(style=NumberFormat.Style.PERCENT)
	public float getServiceLoadPercentage(String domain) {
		int cap=getServiceCapacity(domain);
		if(cap==0){
			return 0;
		}
		// With load 30 and capacity 120 this gives 25.0, a percentage rather than a fraction.
		return 100f*getServiceLoad(domain)/cap;
	}

	@Override
	public int getSystemCapacity() {
		return otherWebSystem.getSystemCapacity();
	}
	
}
