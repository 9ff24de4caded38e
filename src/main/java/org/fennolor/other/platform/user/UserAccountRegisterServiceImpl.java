/*
 * Creates and looks up user account rows through a CommonDao, refusing to insert when the UUID or
 * account name already has a row. Each register method fills the same fields on a new UserAccount,
 * gets password and salt from OTHERPasswordUtils.initPassword and calls addObject. The shorter
 * overloads fill in the host address as server or false as the remote flag and delegate. With
 * remote set, the UUID path publishes a UserAccountRemoteRegisterEvent through the
 * ApplicationContext that Spring injects. Password updates re-derive password and salt for an
 * existing row and merge it.
 */
package org.fennolor.other.platform.user;

import java.security.SecureRandom;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.fennolor.other.core.dao.CommonDao;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.system.OTHERWebSystemService;
import org.fennolor.other.core.utils.OTHERPasswordUtils;
import org.fennolor.other.core.utils.OTHERRegexpUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;
import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.model.user.UserAccountLoginException;
import org.fennolor.other.model.user.UserAccountRemoteRegisterEvent;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("userAccountRegisterService")
public class UserAccountRegisterServiceImpl implements
        UserAccountRegisterService, ApplicationContextAware {

    @Autowired
    @Lazy
    OTHERWebSystemService otherWebSystem;

    /**
     * Queries take a where-clause fragment with ? placeholders followed by the values to bind.
     */
    @Autowired
    private CommonDao<UserAccount> userAccountDao;

    /**
     * Set by Spring through setApplicationContext and used only to publish the remote registration
     * event.
     */
    private ApplicationContext applicationContext;

    private static final AtomicInteger nextUserId = new AtomicInteger(
            RandomUtils.nextInt(1_000));

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {

        this.applicationContext = applicationContext;
    }

    @Override
    public UserAccount registerUserAccountByUUIDAndUserCerdential(String uuid,
            String uaccount, String password, String server, boolean admin,
            boolean system) {
        // Only the UUID is checked for an existing row, so a second account with the same name is
        // not rejected here, unlike in registerUserAccount.
        UserAccount account = this.userAccountDao.findOne("uuid = ?", uuid);
        if (account == null) {
            account = new UserAccount();
            account.setAccount(uaccount);
            account.setAdmin(admin);
            account.setSystem(system);
            account.setExpired(false);
            account.setForbidden(false);
            account.setCdate(new Date());
            account.setLastLogin(null);
            account.setUuid(uuid);
            account.setServer(server);
            account.setPasswordExpired(false);
            // initPassword returns a two-element array: element 1 is stored as the password and
            // element 0 as the salt. Every register and update path in this class uses that same
            // order.
            String[] initPassword = OTHERPasswordUtils.initPassword(password);
            account.setPassword(initPassword[1]);
            account.setPasswordSalty(initPassword[0]);
            this.userAccountDao.addObject(account);
            return account;
        } else {
            // An existing UUID ends this call with an Error, not a UserAccountLoginException, so a
            // caller catching only the checked exception will not catch it.
            throw new Error("Account Already Exists or Format Error");
        }
    }

    /**
     * SUPPORTS joins a caller's transaction when one exists and otherwise runs without one.
     */
    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public UserAccount registerUserAccountByUUID(String uuid, boolean admin,
            boolean system) throws UserAccountLoginException {

        // The chain runs three arguments to four to five: the server becomes this host's address
        // and then remote becomes false.
        return registerUserAccountByUUID(uuid,
                OTHERWebSystemInstance.hostAddress, admin, system);
    }

    @Override
    public UserAccount registerUserAccountByUUID(String uuid, String server,
            boolean admin, boolean system) throws UserAccountLoginException {

        // With remote false, no event is published and nothing is logged.
        return registerUserAccountByUUID(uuid, server, admin, system, false);
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public UserAccount registerUserAccountByUUID(String uuid, String server,
            boolean admin, boolean system, boolean remote)
            throws UserAccountLoginException {

        // Duplicates are detected by UUID alone; a match raises CODE_ACCOUNT_ALREADY_EXISTS.
        UserAccount account = this.userAccountDao.findOne("uuid = ?", uuid);
        if (account == null) {
            account = new UserAccount();
            // The account name is a fresh random UUID string, distinct from the uuid argument,
            // which goes into the uuid field.
            account.setAccount(UUID.randomUUID().toString());
            account.setAdmin(admin);
            account.setSystem(system);
            account.setExpired(false);
            account.setForbidden(false);
            account.setServer(server);
            account.setCdate(new Date());
            account.setLastLogin(null);
            account.setUuid(uuid);
            account.setPasswordExpired(false);
            // UUID-only accounts get a random initial password
            String[] initPassword = OTHERPasswordUtils
                    .initPassword(RandomStringUtils.random(16, 0, 0, true,
                            true, null, new SecureRandom()));
            account.setPassword(initPassword[1]);
            account.setPasswordSalty(initPassword[0]);
            this.userAccountDao.addObject(account);

            // The event is published only after addObject, so listeners receive the account
            // already handed to the DAO, with null as its third argument.
            if (remote) {

                OTHERWebSystemInstance.log("register remote account : " + uuid);
                this.applicationContext
                        .publishEvent(new UserAccountRemoteRegisterEvent(this,
                                account, null));
            }
            return account;
        } else {
            throw new UserAccountLoginException("Account Already Exists", UserAccountLoginException.CODE_ACCOUNT_ALREADY_EXISTS);
        }
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public UserAccount registerUserAccount(String account, String password,
            boolean admin, boolean system) throws UserAccountLoginException {

        return registerUserAccount(account, password,
                OTHERWebSystemInstance.hostAddress, admin, system);
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public UserAccount registerUserAccount(String account, String password,
            String server, boolean admin, boolean system)
            throws UserAccountLoginException {

        // The emptiness check runs before length() is called on either argument.
        if (OTHERStringUtils.isTrimEmpty(account)
                || OTHERStringUtils.isTrimEmpty(password))
            throw new UserAccountLoginException("Account Or Password Empty",
                    UserAccountLoginException.CODE_ACCOUNT_PASSWORD_EMPTY);
        // Length is measured before trimming, so " abcde " is 7 characters and passes, but
        // "abcde", only 5 characters, is what gets stored.
        if (account.length() < 6 || password.length() < 6)
            throw new UserAccountLoginException(
                    "Account Or Password Length Less than 6", UserAccountLoginException.CODE_ACCOUNT_PASSWORD_LENGTH);
        account = account.trim();
        password = password.trim();

        // The lookup uses the trimmed name, matching the value that will be stored.
        UserAccount uaccount = this.userAccountDao.findOne("account=?", account);
        if (uaccount == null) {
            // The format check runs only after the existence check, so an existing name reports
            // already-exists even when its format would fail.
            if (OTHERRegexpUtils.isAlphaNumbericOrEmail(account)) {
                uaccount = new UserAccount();
                uaccount.setAccount(account);
                uaccount.setAdmin(admin);
                uaccount.setSystem(system);
                uaccount.setExpired(false);
                uaccount.setForbidden(false);
                uaccount.setCdate(new Date());
                uaccount.setLastLogin(null);
                uaccount.setServer(server);
                // Name-based accounts get a random UUID, so the UUID lookup methods can find them
                // too.
                uaccount.setUuid(UUID.randomUUID().toString());
                uaccount.setPasswordExpired(false);
                String[] initPassword = OTHERPasswordUtils
                        .initPassword(password);
                uaccount.setPassword(initPassword[1]);
                uaccount.setPasswordSalty(initPassword[0]);
                this.userAccountDao.addObject(uaccount);
                return uaccount;
            } else {
                throw new UserAccountLoginException("Account Format Error",
                        UserAccountLoginException.CODE_ACCOUNT_FORMAT_ERROR);
            }
        } else {
            throw new UserAccountLoginException("Account Already Exists",
                    UserAccountLoginException.CODE_ACCOUNT_ALREADY_EXISTS);
        }
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public String updatePassword(String account, String password,
            boolean expired) {

        // An unknown account yields ERROR with no exception and no write.
        UserAccount acc = getAccountInfo(account);
        if (acc != null) {
            String[] initPassword = OTHERPasswordUtils.initPassword(password);
            acc.setPassword(initPassword[1]);
            acc.setPasswordSalty(initPassword[0]);
            acc.setPasswordExpired(expired);
            // mergeObject updates the existing row, whereas registration inserts with addObject.
            this.userAccountDao.mergeObject(acc);
            return "SUCCESS";
        }
        return "ERROR";
    }

    @Override
    public boolean userAccountExists(String account) {

        // Counts matching rows rather than loading one; any non-zero count means the name is
        // taken.
        return this.userAccountDao.count("account=?", account) != 0;
    }

    @Override
    public UserAccount getAccountInfo(String account) {

        // Returns null when no row matches, which updatePassword relies on.
        return this.userAccountDao.findOne("account=?", account);
    }

}
