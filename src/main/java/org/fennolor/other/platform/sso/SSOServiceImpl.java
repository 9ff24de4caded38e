/*
 * Stores single sign-on tokens through a DAO and answers lookups by token key, counting a token
 * only while its expires time is after now. Every token creation ends in the synchronized full
 * addToken. The shorter overloads fill in a random UUID token, the API session type, an empty
 * device ID, no request, or the local server's host URL. Creation returns null unless the domain
 * was first passed to registerTokenDomain, which fills a static set shared by all instances.
 * clearSession deletes expired tokens per valid application and in the root context, every three
 * hours and once when the system-initialize event arrives.
 */
package org.fennolor.other.platform.sso;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.es.IsolatedEntityService;
import org.fennolor.other.core.system.OTHERWebSystemInitializeEvent;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.core.utils.OTHERWebUtils;
import org.fennolor.other.model.server.ServerApplication;
import org.fennolor.other.model.sso.SSOTokenObject;
import org.fennolor.other.model.user.UserSessionType;
import org.fennolor.other.model.utils.ServerEnv;
import org.fennolor.other.platform.server.ServerApplicationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("ssoService")
public class SSOServiceImpl implements SSOService,
		ApplicationListener<OTHERWebSystemInitializeEvent> {

	@Autowired
	private OTHERWebSystemService otherWebSystem;

	@Autowired
	private CommonDao<SSOTokenObject> ssoTokenObjectDao;

	@Autowired
	private IsolatedEntityService isolatedEntityService;

	@Autowired
	private ServerApplicationService serverApplicationService;

	/**
	 * Read from the server environment key, defaulting to 7200000 ms. In this class it is read
	 * only by clearSession, which does nothing when the value is zero or below.
	 */
	@ServerEnv(key = "other.core.user.login_expire_limit", defaultVal = "7200000")
	private long loginExpireLimit = 7200000;

	/**
	 * Static, so every instance of the service sees the same registered domains.
	 */
	private final static Set<String> ssoTokenSet = new HashSet<String>();

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public SSOTokenObject getLocalTokenObject(String tokenKey) {
		// A null or empty key returns null without querying the store.
		if (OTHERStringUtils.isEmpty(tokenKey)) {
			return null;
		} else {
			// Expires must be strictly greater than now, so a token whose expiry equals the
			// current millisecond already counts as gone. A token stored with Long.MAX_VALUE
			// always matches.
			SSOTokenObject targetToken = ssoTokenObjectDao.findOne(
					"token=? and expires > ? ", tokenKey,
					System.currentTimeMillis());

			// A missing or expired row gives null on both root and non-root servers.
			if (targetToken == null) {
				if (otherWebSystem.isRootServer()) {
					// Find Token on root fails.
					return null;
				} else {
					return null;
				}
			} else {
				return targetToken;
			}
		}
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public boolean isTokenValid(String token) {
		// Uses the same expiry rule as getLocalTokenObject, but without its empty-key check, so
		// any key goes straight to the query.
		SSOTokenObject targetToken = ssoTokenObjectDao.findOne(
				"token=? and expires > ? ", token, System.currentTimeMillis());

		if (targetToken == null) {
			if (otherWebSystem.isRootServer()) {
				// Find Token on root fails.
				return false;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public synchronized SSOTokenObject addToken(HttpServletRequest request,
			String token, String domain, String account, String userID,
			String server, long expires, UserSessionType type, String deviceID) {
		// The domain check comes before the field checks, so for example addToken for "a.com"
		// returns null until registerTokenDomain("a.com") has run. The token and userID values are
		// not checked for emptiness.
		if (ssoTokenSet.contains(domain)) {
			if (OTHERStringUtils.isEmpty(domain)
					|| OTHERStringUtils.isEmpty(account)
					|| OTHERStringUtils.isEmpty(server)) {
				return null;
			} else {
				boolean justGenerated = false;
				// A row with the same token key is updated in place and merged below. Otherwise a
				// new object is created and added, so one key never produces two rows here.
				SSOTokenObject sso = ssoTokenObjectDao.findObject(token);

				if (sso == null) {
					sso = new SSOTokenObject();
					sso.setToken(token);
					justGenerated = true;
				}

				sso.setOpenID(userID);
				sso.setDomain(domain);

				// expires is a duration relative to now, for example 3600000 at time T stores
				// T+3600000. Zero or a negative duration never expires: it stores the largest
				// time, which the lookups find and clearSession never removes.
				if (expires <= 0) {
					sso.setExpires(Long.MAX_VALUE);
				} else {
					sso.setExpires(System.currentTimeMillis() + expires);
				}
				sso.setAccount(account);
				sso.setSessionType(type == null ? UserSessionType.API : type);
				sso.setDeviceID(deviceID);

				sso.setServer(server);

				// Address and port are set only when a request is given, so an update without a
				// request keeps the values already stored on the row.
				if (request != null) {
					sso.setAccessIpAddress(OTHERWebUtils
							.getIpAddr(request));
					sso.setAccessPort(Integer.toString(request.getRemotePort()));
				}

				if (justGenerated) {
					ssoTokenObjectDao.addObject(sso);
				} else {
					ssoTokenObjectDao.mergeObject(sso);
				}

				// Called only after the row is added or merged.
				publishRootServerAddTokenChain(sso);
				return sso;
			}
		} else {
			return null;
		}

	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public SSOTokenObject addToken(HttpServletRequest request, String domain,
			String account, String userID, String server, long expires) {
		// A fresh random UUID is used as the token, so this overload creates a new token rather
		// than updating an existing one.
		return addToken(request, UUID.randomUUID().toString(), domain, account,
				userID, server, expires, UserSessionType.API, "");
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public SSOTokenObject addToken(String domain, String account,
			String userID, String server, long expires) {
		// Without a request, the stored token gets no access address or port.
		return addToken(null, domain, account, userID, server, expires);
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public void removeToken(String tokenString) {
		// The lookup ignores expiry, so expired tokens are removed too. An unknown key does
		// nothing and publishes nothing.
		SSOTokenObject theTokenObject = ssoTokenObjectDao
				.findObject(tokenString);
		if (theTokenObject != null) {
			ssoTokenObjectDao.removeObject(theTokenObject);
			publishRootServerRemoveTokenChain(tokenString);
		}
	}

	@Async
	public void publishRootServerRemoveTokenChain(String tokenKey) {
		if (!otherWebSystem.isRootServer()) {
		}
	}

	@Override
	@Async
	public void publishRootServerAddTokenChain(
			SSOTokenObject theTokenObject) {
		if (!otherWebSystem.isRootServer()) {
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public SSOTokenObject addToken(String domain, String account, String userID,
			long expires) {
		// The server field becomes the local server's host URL.
		return addToken(domain, account, userID, otherWebSystem
				.getLocalServerInfo().getHosturl(), expires);
	}

	@Override
	public void registerTokenDomain(String domain) {
		// Registering the same domain twice has no further effect, because it goes into a set.
		ssoTokenSet.add(domain);
	}

	@Override
	@Scheduled(fixedDelay = (3 * 60) * (60 * 1000))
	public void clearSession() {
		// The cleanup is skipped until system initialization is complete.
		if (otherWebSystem.isSystemInitComplete() && loginExpireLimit>0) {
			for (final ServerApplication application : serverApplicationService
					.listValidApplications()) {

				// Each application's tokens are deleted inside that application's isolated
				// context, and the root context's tokens are deleted afterwards. The condition
				// keeps rows with expires of 0 or less: at now=1000, rows with 500 or 1000 are
				// removed, while rows with 0 or 2000 stay.
				isolatedEntityService.runWithinContext(application,
						new Runnable() {
							public void run() {
								OTHERWebSystemInstance
										.log("total : "
												+ ssoTokenObjectDao
														.removeAll(
																"expires <= ? and expires > ?",
																System.currentTimeMillis(),
																0L)
												+ " sso session cleared for application : "
												+ application.getName());
							}
						});
			}
			isolatedEntityService.runWithinRootContext(new Runnable() {
				public void run() {
					OTHERWebSystemInstance
							.log("total : "
									+ ssoTokenObjectDao
											.removeAll(
													"expires <= ? and expires > ?",
													System.currentTimeMillis(),
													0L)
									+ " sso session cleared for root application");
				}
			});
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void onApplicationEvent(OTHERWebSystemInitializeEvent event) {
		// Runs the cleanup once at initialization. clearSession still checks isSystemInitComplete
		// itself.
		clearSession();
	}

}
