/*
 * Two account formats: email address and mobile phone number.
 */
package org.fennolor.other.model.user;

public enum UserAccountPatternRule {

    /**
     * 邮箱账号分析规则
     */
    EMAIL,
    /**
     * 手机号账号分析规则
     */
    MOBILE

}
