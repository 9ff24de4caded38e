/*
 * Declares account status updates, registration by name and password or by UUID, existence checks
 * and lookups by account name or UUID, and password updates.
 */
package org.fennolor.other.platform.user;

import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.model.user.UserAccountLoginException;

public interface UserAccountServiceGateway {

    /**
     * All five flags are passed together in a single call.
     */
    public void setUserAccountStatus(String account, boolean admin,
            boolean system, boolean expired, boolean forbidden,
            boolean passwordExpired);

    public UserAccount registerUserAccount(String account, String password,
            boolean admin, boolean system) throws UserAccountLoginException;

    public UserAccount registerUserAccountByUUID(String uuid, boolean admin, boolean system) throws UserAccountLoginException;

    /**
     * Adds the remote flag without a server argument, an overload that UserAccountRegisterService
     * does not declare.
     */
    public UserAccount registerUserAccountByUUID(String uuid, boolean admin, boolean system, boolean remote) throws UserAccountLoginException;

    public UserAccount registerUserAccountByUUID(String uuid, String server, boolean admin, boolean system, boolean remote) throws UserAccountLoginException;
    
    /**
     * The UUID-based check and lookup pair with the name-based ones below.
     */
    public boolean userAccountExistsByUUID(String uuid);

    public boolean userAccountExists(String account);

    public UserAccount getAccountInfo(String account);

    public UserAccount getAccountInfoByUUID(String uuid);

    public String updatePassword(String account, String password,
            boolean expired);

}
