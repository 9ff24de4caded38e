/*
 * Builds FreeMarker-backed TemplateInstance objects over a template directory and renders named
 * templates into strings. The ServletContext overload turns the base directory into a real path
 * and delegates to the File overload. The File overload builds the inner TemplateInstanceImpl, or
 * logs and returns null when the directory is missing. Each instance owns its own Configuration.
 * Rendering copies the caller's model and adds an "octx" entry from
 * OTHERWebSystemInstance.hostAddress.
 */
package org.fennolor.other.core.web.tmpl;

import freemarker.template.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.model.utils.TemplateInstance;
import org.springframework.stereotype.Service;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

@Service(value="otherTemplateService")
public class OTHERTemplateServiceImpl implements OTHERTemplateService {
	
	private class TemplateInstanceImpl implements TemplateInstance {
		
		private Configuration	configuration;
		
		public TemplateInstanceImpl(File baseDirectory) throws Exception	{
			if (baseDirectory.exists() && baseDirectory.isDirectory()) {
				this.configuration	= new Configuration();
				this.configuration.setDirectoryForTemplateLoading(baseDirectory);
				} else {
					throw new Exception("DIRECTORY_NOT_EXISTS");				
				}
			}
		
		@Override
		public String tmpl(String tmplName, Map<String, ?> model) throws IOException {
			try {
				// Copying leaves the caller's map unchanged; a model key named octx is overwritten
				// by the host address.
				Map<String, Object>	outputModel	= new HashMap<String, Object>(model);
				outputModel.put("octx", OTHERWebSystemInstance.hostAddress);
				return FreeMarkerTemplateUtils.processTemplateIntoString(this.configuration.getTemplate(tmplName), outputModel);
			} catch (Throwable e) {
				// Any failure, from template lookup to rendering, reaches the caller as an
				// IOException.
				throw new IOException(e);
			}
		}

		@Override
		public String tmpl(String tmplName, Object... objects) throws IOException {
			Map<String, Object>	model	= new HashMap<String, Object>();
			if (objects != null) {
				for (int i = 0; i < objects.length; i++) {
					// Arguments are named by position from 1: tmpl("page", a, b) exposes a as $1
					// and b as $2.
					model.put("$" + (i + 1), objects[i]);
				}
			}
			return this.tmpl(tmplName, model);
		}		
	}
	
	@Override
	public TemplateInstance getTemplateInstance(ServletContext servletContext, String baseDir)	{
		if (servletContext == null) {
			return null;
		}
		return this.getTemplateInstance(new File(servletContext.getRealPath(baseDir)));
	}

	@Override
	public TemplateInstance getTemplateInstance(File templateDirectory) {
		try {
			return new TemplateInstanceImpl(templateDirectory);
		} catch(Exception e)	{
			OTHERWebSystemInstance.log(e);
			return null;
		}
	}

}
