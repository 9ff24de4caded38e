/*
 * Copies a CallRet's status, body and exception for a publish call.
 */
package org.fennolor.other.platform.cloud.qiniu;

public class PublishRet extends CallRet {
    
    public PublishRet(CallRet ret) {
        super(ret);
    }
}
