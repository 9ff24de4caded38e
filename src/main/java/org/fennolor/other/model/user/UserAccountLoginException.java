/*
 * Signals account and login failures over RPC by pairing a message or cause with one of the
 * numeric codes declared here, which both constructors pass to OTHERRPCException. The codes fall
 * in two bands: 30090 to 30101 cover login, network, captcha and remote-login failures, and 30191
 * to 30193 cover password length, duplicate account and account format.
 */
package org.fennolor.other.model.user;

import org.fennolor.other.platform.rpc.ApiReference;
import org.fennolor.other.platform.rpc.OTHERRPCException;

@ApiReference("账号系统错误")
public class UserAccountLoginException extends OTHERRPCException {

    @ApiReference("网络错误")
    public static final int CODE_NETWORK_ERROR = 30090;
    @ApiReference("账号已经被禁止登录")
    public static final int CODE_ACCOUNT_IS_FORBIDDEN = 30094;
    @ApiReference("账号已过期")
    public static final int CODE_ACCOUNT_EXPIRED = 30095;
    @ApiReference("账号名或者密码为空")
    public static final int CODE_ACCOUNT_PASSWORD_EMPTY = 30096;
    @ApiReference("账号没有找到")
    public static final int CODE_ACCOUNT_NOT_FOUND = 30097;
    @ApiReference("账号或者密码错误")
    public static final int CODE_ACCOUNT_CREDENTIAL_ERROR = 30098;
    @ApiReference("需要登录才能继续")
    public static final int CODE_LOGIN_REQUIRED = 30099;
    @ApiReference("不正确的图片验证码")
    public static final int CODE_INVALID_CAPACHA = 30100;
    @ApiReference("远程登录错误")
    public static final int CODE_REMOTE_LOGIN_ERROR = 30101;
    /**
     * Falls numerically between the network code and the forbidden code; no constant here uses
     * 30092 or 30093.
     */
    @ApiReference("未知错误")
    public static final int CODE_UNKNOWN_EXCEPTION = 30091;
    @ApiReference("账号密码长度错误")
    public static final int CODE_ACCOUNT_PASSWORD_LENGTH = 30191;
    @ApiReference("账号已存在")
    public static final int CODE_ACCOUNT_ALREADY_EXISTS = 30192;
    @ApiReference("账号格式错误")
    public static final int CODE_ACCOUNT_FORMAT_ERROR = 30193;
    
    public UserAccountLoginException(Throwable ex, int code) {
        super(ex, code);
    }

    public UserAccountLoginException(String message, int code) {
        super(message, code);
    }

}
