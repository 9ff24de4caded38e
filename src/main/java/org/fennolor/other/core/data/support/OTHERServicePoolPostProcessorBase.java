/*
 * As a Spring bean post-processor, it inspects each bean after initialization and unwraps a proxy
 * once. It stores the matching beans in a concurrent map, which getServiceFromPool and
 * getAllServices read. The container still receives the bean unchanged.
 */
package org.fennolor.other.core.data.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.GenericTypeResolver;

/**
 * Pools every bean of type T under the name getServiceBeanName gives it. A bean that a proxy
 * hides is pooled as the object behind the proxy.
 */
public abstract class OTHERServicePoolPostProcessorBase<T> implements BeanPostProcessor {

	protected Map<String, T> servicePool = new ConcurrentHashMap<String, T>();

	/**
	 * T is resolved from the concrete subclass, which must therefore name a class for T.
	 */
	private final Class<?> serviceClass = GenericTypeResolver.resolveTypeArgument(getClass(), OTHERServicePoolPostProcessorBase.class);

	public abstract String getServiceBeanName(T theServiceBean);

	public List<T> getAllServices() {
		return new ArrayList<T>(servicePool.values());
	}

	public T getServiceFromPool(String serviceName) {
		// A null name gives null directly, since ConcurrentHashMap rejects null keys.
		return serviceName == null ? null : servicePool.get(serviceName);
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		Object service = bean;
		// Only a bean that is not itself a T is unwrapped. If getting the target fails, the error
		// is logged and the proxy, which is not a T, is not pooled.
		if (!serviceClass.isInstance(service) && AopUtils.isAopProxy(service) && service instanceof Advised) {
			try {
				service = ((Advised) service).getTargetSource().getTarget();
			} catch (Exception e) {
				OTHERWebSystemInstance.log(e);
			}
		}
		if (serviceClass.isInstance(service)) {
			String name = getServiceBeanName((T) service);
			if (name != null) {
				// A later bean with the same name replaces the earlier one.
				servicePool.put(name, (T) service);
			}
		}
		return bean;
	}
}
