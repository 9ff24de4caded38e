/*
 * Declares account registration and lookup operations. Registration can be by account name and
 * password, optionally naming a server, or by UUID alone, with server and remote-flag variants. It
 * can also be by UUID together with a name and password. The contract also covers a password
 * update, an existence check and a lookup by account name.
 */
package org.fennolor.other.platform.user;

import org.fennolor.other.model.user.UserAccount;
import org.fennolor.other.model.user.UserAccountLoginException;

public interface UserAccountRegisterService {

    /**
     * The implementation in this package answers with the string SUCCESS or ERROR instead of
     * throwing.
     */
    public String updatePassword(String account, String password,
            boolean expired);

    public UserAccount registerUserAccount(String account, String password,
            boolean admin, boolean system) throws UserAccountLoginException;

    public UserAccount registerUserAccount(String account, String password,
            String server, boolean admin, boolean system)
            throws UserAccountLoginException;

    public UserAccount registerUserAccountByUUID(String uuid, boolean admin, boolean system) throws UserAccountLoginException;

    public UserAccount registerUserAccountByUUID(String uuid, String server, boolean admin, boolean system) throws UserAccountLoginException;
    
    public UserAccount registerUserAccountByUUID(String uuid, String server, boolean admin, boolean system, boolean remote) throws UserAccountLoginException;

    /**
     * Unlike the other register methods, this one declares no checked exception.
     */
    public UserAccount registerUserAccountByUUIDAndUserCerdential(String uuid, String account, String password, String server, boolean admin, boolean system);

    public boolean userAccountExists(String account);

    public UserAccount getAccountInfo(String account);

}
