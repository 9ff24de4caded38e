/*
 * Copies a CallRet's status, body and exception for a delete call.
 */
package org.fennolor.other.platform.cloud.qiniu;

public class DeleteRet extends CallRet {

	public DeleteRet(CallRet ret) {
		super(ret);
	}
}
