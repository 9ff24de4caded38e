package org.fennolor.other.platform.vcs;

import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The pkginfo.xml of a repository: the package name, its version and the packages it depends on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VCSPackageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String version;
	private List<String> deplist;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<String> getDeplist() {
		return deplist;
	}

	public void setDeplist(List<String> deplist) {
		this.deplist = deplist;
	}
}
