package org.fennolor.other.core.utils;

public final class OTHERClassloaderUtils {

	/**
	 * The implementation version of the jar that holds this class, or "unknown".
	 */
	public static String getOTHERJarVersion() {
		Package pkg = OTHERClassloaderUtils.class.getPackage();
		String version = pkg == null ? null : pkg.getImplementationVersion();
		return OTHERStringUtils.isEmpty(version) ? "unknown" : version;
	}
}
