/*
 * Holds the outcome of an HTTP call: a status code plus either a response body or an exception,
 * depending on the constructor. The copy constructor lets subclasses wrap a raw result and then
 * parse its body.
 */
package org.fennolor.other.platform.cloud.qiniu;

public class CallRet {
	public int statusCode;
	public String response;
	public Exception exception;

	public CallRet(int statusCode, String response) {
		this.statusCode = statusCode;
		this.response = response;
	}

	public CallRet(int statusCode, Exception e) {
		this.statusCode = statusCode;
		this.exception = e;
	}

	public CallRet(CallRet ret) {
		this.statusCode = ret.statusCode;
		this.exception = ret.exception;
		this.response = ret.response;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponse() {
		return response;
	}

	/**
	 * Integer division maps every 2xx code to 2 (for example, 204/100 == 2), so any success code
	 * counts.
	 */
	public boolean ok() {
		return this.statusCode / 100 == 2;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public String toString() {
		if (this.exception != null) {
			return this.exception.getMessage();
		}
		if (this.response != null) {
			return this.response;
		}
		return String.valueOf(this.statusCode);
	}

}
