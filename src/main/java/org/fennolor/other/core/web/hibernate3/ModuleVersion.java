package org.fennolor.other.core.web.hibernate3;

import com.fasterxml.jackson.core.util.VersionUtil;

/**
 * version holder
 */
class ModuleVersion extends VersionUtil
{

	// instance
	public final static ModuleVersion instance = new ModuleVersion();

}
