/*
 * Public mutable holder for one block's context, offset and remaining size.
 */
package org.fennolor.other.platform.cloud.qiniu;

public class BlockProgress {
	public String context;
	public long offset;
	public long restSize;
}
