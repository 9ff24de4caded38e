/*
 * Renders a named template to a string from either a map of values or positional arguments.
 */
package org.fennolor.other.model.utils;

import java.io.IOException;
import java.util.Map;

public interface TemplateInstance {

	public String tmpl(String templateName, Map<String, ?> data) throws IOException;

	public String tmpl(String templateName, Object ...params) throws IOException;
}
