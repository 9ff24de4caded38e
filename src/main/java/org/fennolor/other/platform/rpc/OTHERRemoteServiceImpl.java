/*
 * Injects remote-service stubs into Spring beans and builds the JSON-RPC clients behind them.
 * After each bean is initialised, every interface-typed field marked OTHERAutowired in the bean's
 * own class gets a proxy. The proxy's handler keeps one RemoteServiceConnectionFactor, built from
 * the field annotation and the interface's OTHERRemoteExport, which holds the service name and
 * hosts. On each proxied call, getRemoteClient applies OTHERZooKeeper.regionInfo overrides to that
 * factor and reuses or stores the client in the HTTP session. It then sets login credentials,
 * access token, app ID and secret, and the call goes out as name.method.
 */
package org.fennolor.other.platform.rpc;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.sf.cglib.proxy.InvocationHandler;
import net.sf.cglib.proxy.Proxy;

import org.fennolor.other.core.es.IsolatedEntityService;
import org.fennolor.other.core.es.IsolatedEntityServiceImpl;
import org.fennolor.other.core.memory.OTHERStringBuilder;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERObjectMapperUtils;
import org.fennolor.other.core.utils.OTHERReflectionUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.model.server.ServerApplication;
import org.fennolor.other.model.sso.SSOTokenObject;
import org.fennolor.other.model.user.UserAccountLoginCredential;
import org.fennolor.other.platform.user.UserAccountService;
import org.json.JSONObject;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ServletContextAware;

@Service
public class OTHERRemoteServiceImpl implements BeanPostProcessor, ServletContextAware, Ordered,
		ApplicationContextAware {

	private ApplicationContext applicationContext;

	@Autowired
	private IsolatedEntityService isolatedEntityService;

	/**
	 * Shared by every proxy this processor creates, to turn JSON results into the declared return
	 * types.
	 */
	private final ObjectMapper mapper = OTHERObjectMapperUtils.newObjectMapper();

	@Override
	public void setServletContext(ServletContext servletContext) {
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		// Nothing happens before initialisation; all injection is done in
		// postProcessAfterInitialization.
		return bean;
	}

	/**
	 * use to Get Remote Instance Key
	 *
	 * @param remoteHostAddress
	 * @param username
	 * @return instance key
	 */
	public static String getRemoteInstanceKey(String remoteHostAddress, String username) {
		// Builds the session attribute key for a cached client; for example, username "svc" and
		// host "h1" give "other.remote.instance.svc@h1".
		OTHERStringBuilder osb = new OTHERStringBuilder();
		osb.append(username);
		osb.append("@");
		osb.append(remoteHostAddress);
		return "other.remote.instance." + osb.toString();
	}

	/**
	 * class to represent Remote Service Connection Factor
	 *
	 */
	public static class RemoteServiceConnectionFactor {
		private String name;
		private String remoteHostAddress;
		private String rootHostAddress;

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the remoteHostAddress
		 */
		public String getRemoteHostAddress() {
			return remoteHostAddress;
		}

		/**
		 * @param remoteHostAddress
		 *            the remoteHostAddress to set
		 */
		public void setRemoteHostAddress(String remoteHostAddress) {
			this.remoteHostAddress = remoteHostAddress;
		}

		/**
		 * @return the rootHostAddress
		 */
		public String getRootHostAddress() {
			return rootHostAddress;
		}

		/**
		 * @param rootHostAddress
		 *            the rootHostAddress to set
		 */
		public void setRootHostAddress(String rootHostAddress) {
			this.rootHostAddress = rootHostAddress;
		}

		/**
		 * constructor without annotation
		 *
		 * @param proxyClass
		 */
		public RemoteServiceConnectionFactor(Class<?> proxyClass) {
			this(null, proxyClass);
		}

		/**
		 * Constructor
		 *
		 * @param annotation
		 * @param proxyClass
		 */
		public RemoteServiceConnectionFactor(OTHERAutowired annotation, Class<?> proxyClass) {

			// Defaults are the export name (empty if unset), the system's own root host as remote
			// host, and no root host; later non-empty values replace these.
			String defaultObjectName = "";
			String defaultRemoteHost = OTHERWebSystemInstance.rootHostAddress;
			String defaultRootHost = null;

			// Host precedence: the field annotation's debug or release value, picked by
			// debugEnabled, beats the OTHERRemoteExport value of the same mode, which beats the
			// default.
			if (proxyClass.isAnnotationPresent(OTHERRemoteExport.class)) {
				OTHERRemoteExport exportInfo = proxyClass
						.getAnnotation(OTHERRemoteExport.class);
				if (OTHERStringUtils.isNotEmpty(exportInfo.name())) {
					defaultObjectName = exportInfo.name();
				}
				if (OTHERWebSystemInstance.debugEnabled) {
					if (annotation != null && OTHERStringUtils.isNotEmpty(annotation.appHostDebug())) {
						defaultRemoteHost = annotation.appHostDebug();
					} else if (OTHERStringUtils.isNotEmpty(exportInfo.debugHost())) {
						defaultRemoteHost = exportInfo.debugHost();
					}
					if (annotation != null && OTHERStringUtils.isNotEmpty(annotation.rootHostDebug())) {
						defaultRootHost = annotation.rootHostDebug();
					} else if (OTHERStringUtils.isNotEmpty(exportInfo.debugRootHost())) {
						defaultRootHost = exportInfo.debugRootHost();
					}
				} else {
					if (annotation != null && OTHERStringUtils.isNotEmpty(annotation.appHostRelease())) {
						defaultRemoteHost = annotation.appHostRelease();
					} else if (OTHERStringUtils.isNotEmpty(exportInfo.releaseHost())) {
						defaultRemoteHost = exportInfo.releaseHost();
					}
					if (annotation != null && OTHERStringUtils.isNotEmpty(annotation.rootHostRelease())) {
						defaultRootHost = annotation.rootHostRelease();
					} else if (OTHERStringUtils.isNotEmpty(exportInfo.releaseRootHost())) {
						defaultRootHost = exportInfo.releaseRootHost();
					}
				}

			} else {
				// Without OTHERRemoteExport only the field annotation can change the hosts, and
				// the name stays empty unless the annotation gives one.
				if (OTHERWebSystemInstance.debugEnabled) {
					if (annotation != null && OTHERStringUtils.isNotEmpty(annotation.appHostDebug())) {
						defaultRemoteHost = annotation.appHostDebug();
					}
					if (annotation != null && OTHERStringUtils.isNotEmpty(annotation.rootHostDebug())) {
						defaultRootHost = annotation.rootHostDebug();
					}
				} else {
					if (annotation != null && OTHERStringUtils.isNotEmpty(annotation.appHostRelease())) {
						defaultRemoteHost = annotation.appHostRelease();
					}
					if (annotation != null && OTHERStringUtils.isNotEmpty(annotation.rootHostRelease())) {
						defaultRootHost = annotation.rootHostRelease();
					}
				}
			}

			// The annotation's mode-independent name, appHost and rootHost override everything
			// above. For example, with debug on, export debugHost "h1" and annotation appHost
			// "h2", the remote host is "h2"; with appHost empty it is "h1".
			if (annotation == null) {
				name = defaultObjectName;
				remoteHostAddress = defaultRemoteHost;
				rootHostAddress = defaultRootHost;
			} else {
				name = OTHERStringUtils.isEmpty(annotation.name()) ? defaultObjectName : annotation.name();
				remoteHostAddress = OTHERStringUtils.isEmpty(annotation.appHost()) ? defaultRemoteHost
						: annotation.appHost();
				rootHostAddress = OTHERStringUtils.isEmpty(annotation.rootHost()) ? defaultRootHost
						: annotation.rootHost();

			}

		}
	}

	/**
	 * get remote Client by factor (without annotation)
	 *
	 * @param connectionFactor
	 * @return remote Client
	 */
	public static OTHERJSONRPCClient getRemoteClient(
			RemoteServiceConnectionFactor connectionFactor) {
		// With no annotation, no username, password, auto-login or app keys come from a field, so
		// only the registry, the request and system values supply them.
		return getRemoteClient(null, connectionFactor);
	}

	/**
	 * get remote Client by factor
	 *
	 * @param annotation
	 * @param connectionFactor
	 * @return remote Client
	 */
	public static OTHERJSONRPCClient getRemoteClient(OTHERAutowired annotation,
			RemoteServiceConnectionFactor connectionFactor) {

		// Null when no request is bound to the thread; then a fresh, uncached client with no login
		// or token is built below.
		final HttpServletRequest request = OTHERWebUtils.getContextHttpRequest();

		OTHERJSONRPCClient remoteClient = null;
		// Registry entries are keyed by service name. Non-empty registry hosts for the current
		// mode, else the generic ones, overwrite the factor's fields in place, so a proxy's shared
		// factor keeps the override on later calls.
		final OTHERZooKeeperInfo zooInfo = OTHERZooKeeper.regionInfo.get(connectionFactor.name);
		if (zooInfo != null) {
			if (OTHERWebSystemInstance.debugEnabled) {
				if (OTHERStringUtils.isNotEmpty(zooInfo.getAppHostDebug())) {
					connectionFactor.remoteHostAddress = zooInfo.getAppHostDebug();
				} else if (OTHERStringUtils.isNotEmpty(zooInfo.getAppHost())) {
					connectionFactor.remoteHostAddress = zooInfo.getAppHost();
				}
				if (OTHERStringUtils.isNotEmpty(zooInfo.getRootHostDebug())) {
					connectionFactor.rootHostAddress = zooInfo.getRootHostDebug();
				} else if (OTHERStringUtils.isNotEmpty(zooInfo.getRootHost())) {
					connectionFactor.rootHostAddress = zooInfo.getRootHost();
				}
			} else {
				if (OTHERStringUtils.isNotEmpty(zooInfo.getAppHostRelease())) {
					connectionFactor.remoteHostAddress = zooInfo.getAppHostRelease();
				} else if (OTHERStringUtils.isNotEmpty(zooInfo.getAppHost())) {
					connectionFactor.remoteHostAddress = zooInfo.getAppHost();
				}
				if (OTHERStringUtils.isNotEmpty(zooInfo.getRootHostRelease())) {
					connectionFactor.rootHostAddress = zooInfo.getRootHostRelease();
				} else if (OTHERStringUtils.isNotEmpty(zooInfo.getRootHost())) {
					connectionFactor.rootHostAddress = zooInfo.getRootHost();
				}
			}
		}

		if (request != null) {
			// The key uses the host after registry overrides, so a changed host yields a new
			// client instead of reusing one bound to the old address, and the username the
			// client logs in with: the registry's where it has credentials.
			boolean registryCredentials = zooInfo != null && OTHERStringUtils.isNotEmpty(zooInfo.getUsername())
					&& OTHERStringUtils.isNotEmpty(zooInfo.getPassword());
			String remoteInstanceKey = getRemoteInstanceKey(connectionFactor.remoteHostAddress,
					registryCredentials ? zooInfo.getUsername() : (annotation == null ? "" : annotation.username()));
			// One client per session and key, so login state held by the client carries across
			// calls in the same session.
			Object remoteClientObject = request.getSession().getAttribute(remoteInstanceKey);

			if (remoteClientObject == null) {
				remoteClient = new OTHERJSONRPCClient(connectionFactor.remoteHostAddress
						+ OTHERWebSystemInstance.GATEWAY_PATH);
				// Credentials are set only when the client is first created. Registry username and
				// password take precedence over the annotation's, and the root host is added only
				// when it is non-empty.
				if (registryCredentials) {
					if (OTHERStringUtils.isEmpty(connectionFactor.rootHostAddress)) {
						remoteClient.setLoginCredential(new UserAccountLoginCredential(zooInfo
								.getUsername(), zooInfo.getPassword()));
					} else {
						remoteClient.setLoginCredential(new UserAccountLoginCredential(zooInfo
								.getUsername(), zooInfo.getPassword(), connectionFactor.rootHostAddress));
					}
					remoteClient.setAutoLogin(zooInfo.isAutoLogin());
				} else if (annotation != null && OTHERStringUtils.isNotEmpty(annotation.username())
						&& OTHERStringUtils.isNotEmpty(annotation.password())) {
					if (OTHERStringUtils.isEmpty(connectionFactor.rootHostAddress)) {
						remoteClient.setLoginCredential(new UserAccountLoginCredential(annotation
								.username(), annotation.password()));
					} else {
						remoteClient.setLoginCredential(new UserAccountLoginCredential(annotation
								.username(), annotation.password(), connectionFactor.rootHostAddress));
					}

					remoteClient.setAutoLogin(annotation.autoLogin());
				}
				request.getSession().setAttribute(remoteInstanceKey, remoteClient);
			} else {
				remoteClient = (OTHERJSONRPCClient) remoteClientObject;
			}

			// When auto-login applies (registry pair first, then annotation pair) and the client's
			// login status is 0 or 1, the access token is cleared so the client uses its own
			// credentials. Otherwise the caller's token is passed on.
			if (zooInfo != null && zooInfo.isAutoLogin()
					&& OTHERStringUtils.isNotEmpty(zooInfo.getUsername())
					&& OTHERStringUtils.isNotEmpty(zooInfo.getPassword())
					&& (remoteClient.getLoginStatus() == 1 || remoteClient.getLoginStatus() == 0)) {

				remoteClient.setAccessToken(null);
			} else if (annotation != null && annotation.autoLogin()
					&& OTHERStringUtils.isNotEmpty(annotation.username())
					&& OTHERStringUtils.isNotEmpty(annotation.password())
					&& (remoteClient.getLoginStatus() == 1 || remoteClient.getLoginStatus() == 0)) {

				remoteClient.setAccessToken(null);
			} else {
				// The token comes from the access_token request parameter, falling back to the SSO
				// token stored in the session; it stays null if neither exists.
				String accessToken = request.getParameter("access_token");
				if (OTHERStringUtils.isEmpty(accessToken)) {
					SSOTokenObject ssoToken = (SSOTokenObject) request.getSession().getAttribute(
							UserAccountService.ssoTokenDomain);
					if (ssoToken != null) {
						accessToken = ssoToken.getToken();
					}
				}

				remoteClient.setAccessToken(accessToken);
			}
		} else {
			remoteClient = new OTHERJSONRPCClient(connectionFactor.remoteHostAddress
					+ OTHERWebSystemInstance.GATEWAY_PATH);
		}

		// App ID and secret are taken as a pair, and each source counts only when both values are
		// non-empty. The order is registry, then annotation, then the application found for the
		// local request, then the system-wide values.
		if (zooInfo != null && OTHERStringUtils.isNotEmpty(zooInfo.getAppID())
				&& OTHERStringUtils.isNotEmpty(zooInfo.getAppSecret())) {
			remoteClient.setAppID(zooInfo.getAppID());
			remoteClient.setAppSecret(zooInfo.getAppSecret());
		} else if (annotation != null && OTHERStringUtils.isNotEmpty(annotation.appID())
				&& OTHERStringUtils.isNotEmpty(annotation.appSecret())) {
			remoteClient.setAppID(annotation.appID());
			remoteClient.setAppSecret(annotation.appSecret());
		} else {
			ServerApplication localApp = IsolatedEntityServiceImpl
					.getApplicationFromLocalServerRequest(request, true);
			if (localApp == null) {
				remoteClient.setAppID(OTHERWebSystemInstance.appID);
				remoteClient.setAppSecret(OTHERWebSystemInstance.appSecret);
			} else {
				remoteClient.setAppID(localApp.getAppID());
				remoteClient.setAppSecret(localApp.getAppSecret());
			}
		}

		return remoteClient;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		// Only fields declared directly on the unproxied class are scanned; getDeclaredFields
		// leaves out inherited fields.
		for (final Field fld : OTHERReflectionUtils.getOriginalClassWithoutProxy(bean)
				.getDeclaredFields()) {
			if (fld.isAnnotationPresent(OTHERAutowired.class)) {
				// Only interfaces can be proxied, so a concrete field type aborts bean creation
				// with an Error.
				if (!fld.getType().isInterface()) {
					throw new Error("other autowired failed : not interface");
				}
				final OTHERAutowired annotation = fld.getAnnotation(OTHERAutowired.class);

				Object objectProxy = Proxy.newProxyInstance(OTHERReflectionUtils
						.getOriginalClassWithoutProxy(bean).getClassLoader(),
						new Class[] { fld.getType() }, new InvocationHandler() {
							// Built once per field when the proxy is created, so annotation and
							// export lookups are not repeated per call; getRemoteClient may still
							// rewrite its hosts from the registry.
							private final RemoteServiceConnectionFactor connectionFactor = new RemoteServiceConnectionFactor(
									annotation, fld.getType());

							@Override
							public Object invoke(Object proxy, Method method, Object[] args)
									throws Throwable {
								// Checked before getRemoteClient, so a factor whose host is still
								// empty fails here with SERVER_ERROR before any registry override
								// is applied.
								if (OTHERStringUtils.isEmpty(connectionFactor.remoteHostAddress)) {
									throw new OTHERRemoteException("Host address is empty", OTHERRemoteException.SERVER_ERROR);
								}
								OTHERJSONRPCClient remoteClient = getRemoteClient(annotation,
										connectionFactor);
								// The remote method name is the service name and the Java method
								// name joined by a dot, for example "orders.find".
								JSONObject callResult = remoteClient.call(connectionFactor.name + "."
										+ method.getName(), args);
								// A JSON error object becomes an OTHERRemoteException carrying its
								// msg and code, or "Remote Service Error" and 0 when those are
								// absent.
								JSONObject error = callResult.optJSONObject("error");
								if (error != null) {
									throw new OTHERRemoteException(error.optString("msg",
											"Remote Service Error"), error.optInt("code", 0));
								} else {
									// Types passing isPrimitive get the raw JSON value. Otherwise
									// an array or object result is converted to the method's
									// return type through the mapper, and any other result,
									// including a missing one, yields null.
									if (OTHERReflectionUtils.isPrimitive(method.getReturnType())) {
										return callResult.get("result");
									}
									if (callResult.optJSONArray("result") == null) {
										if (callResult.optJSONObject("result") == null) {
											return null;
										}
										return OTHERObjectMapperUtils
												.convertStringToReturnType(mapper, callResult
														.optJSONObject("result").toString(), method);
									} else {
										return OTHERObjectMapperUtils
												.convertStringToReturnType(mapper, callResult
														.optJSONArray("result").toString(), method);
									}
								}
							}
						});

				try {
					// setAccessible allows writing private fields, and the value is written to the
					// object unwrapProxy returns. Any failure is only logged, so that field keeps
					// its old value.
					fld.setAccessible(true);
					fld.set(OTHERReflectionUtils.unwrapProxy(bean), objectProxy);
				} catch (Throwable ex) {
					OTHERWebSystemInstance.log(ex);
				}

			}
		}
		return bean;
	}

	@Override
	public int getOrder() {
		// Highest precedence makes this processor run before other ordered post-processors, so the
		// stubs are in place before those see the bean.
		return Ordered.HIGHEST_PRECEDENCE;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

}
