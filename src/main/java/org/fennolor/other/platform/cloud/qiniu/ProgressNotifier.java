/*
 * Callback that receives a progress percentage, as text, for an indexed item.
 */
package org.fennolor.other.platform.cloud.qiniu;

public interface ProgressNotifier {
	public void notify(int idx, String percent);
}
