/*
 * Wraps a CallRet and, when it carries a body, parses that JSON for the expiresIn and url fields.
 */
package org.fennolor.other.platform.cloud.qiniu;

import org.json.JSONException;
import org.json.JSONObject;

public class PutAuthRet extends CallRet {

	private int expires;
	private String url;

	public PutAuthRet(CallRet ret) {
		super(ret);
		// A parse failure is stored in exception rather than thrown, so callers must check
		// getException. Missing keys leave expires at 0 and url null.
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
		if (jsonObject.has("expiresIn")) {
			this.expires = (Integer) jsonObject.get("expiresIn");
		}
		if (jsonObject.has("url")) {
			this.url = (String) jsonObject.get("url");
		}
	}

	public int getExpiresIn() {
		return expires;
	}

	public String getUrl() {
		return url;
	}
}
