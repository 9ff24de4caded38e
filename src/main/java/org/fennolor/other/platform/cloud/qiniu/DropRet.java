/*
 * Copies a CallRet's status, body and exception for a drop call.
 */
package org.fennolor.other.platform.cloud.qiniu;

public class DropRet  extends CallRet {

    public DropRet(CallRet ret) {
        super(ret);
    }
}
