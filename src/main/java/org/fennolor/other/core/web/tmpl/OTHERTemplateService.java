/*
 * Declares two ways to get a TemplateInstance: from a directory resolved against a servlet
 * context, or from a directory given directly.
 */
package org.fennolor.other.core.web.tmpl;

import java.io.File;

import javax.servlet.ServletContext;

import org.fennolor.other.model.utils.TemplateInstance;

public interface OTHERTemplateService {

	public TemplateInstance getTemplateInstance(ServletContext servletContext, String baseDir);

	public TemplateInstance getTemplateInstance(File templateDirectory);

}
