/*
 * Callback that receives the progress of the block at a given index.
 */
package org.fennolor.other.platform.cloud.qiniu;

public interface BlockProgressNotifier {
	public void notify(int idx, BlockProgress blkprog);
}
