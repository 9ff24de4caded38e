/*
 * Wraps a CallRet and reads the hash field from its JSON body. A parse failure is stored as the
 * exception instead of thrown, and a missing key leaves hash null.
 */
package org.fennolor.other.platform.cloud.qiniu;

import org.json.JSONException;
import org.json.JSONObject;

public class PutFileRet extends CallRet {
	private String hash;

	public PutFileRet(CallRet ret) {
		super(ret);
		if (this.response != null) {
			try {
				unmarshal(ret.getResponse());
			} catch (Exception e1) {
				this.exception = e1;
			}
		}
	}

	public void unmarshal(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has("hash")) {
			this.hash = (String) jsonObject.get("hash");
		}
	}

	public String getHash() {
		return this.hash;
	}
}
