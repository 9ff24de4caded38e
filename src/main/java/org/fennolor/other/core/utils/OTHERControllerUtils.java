/*
 * Writes a text or JSON body with a UTF-8 content type through the response writer, then flushes
 * it.
 */
package org.fennolor.other.core.utils;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public final class OTHERControllerUtils {

	public static void writeTextResponse(HttpServletResponse response, String text) {
		writeResponse(response, "text/plain;charset=UTF-8", text);
	}

	public static void writeJSONResponse(HttpServletResponse response, JSONObject json) {
		// A null object is written as the literal null.
		writeResponse(response, "application/json;charset=UTF-8", json == null ? "null" : json.toString());
	}

	private static void writeResponse(HttpServletResponse response, String contentType, String text) {
		// The encoding is set before getWriter so that the writer encodes UTF-8.
		response.setCharacterEncoding("UTF-8");
		response.setContentType(contentType);
		try {
			response.getWriter().write(text == null ? "" : text);
			response.getWriter().flush();
		} catch (IOException e) {
			// I/O failures surface as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}
