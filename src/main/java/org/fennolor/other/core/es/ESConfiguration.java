/*
 * Extends Hibernate's Configuration to expose its protected class and collection maps and its
 * second-pass compilation, and reads its private "mapping" field by reflection. The field is
 * looked up once in the static initializer, and a lookup failure is only logged.
 */
package org.fennolor.other.core.es;

import java.lang.reflect.Field;
import java.util.Map;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.Mapping;

public class ESConfiguration extends Configuration {

	public static Field mappingField = null;

	static {
		try {
			mappingField = Configuration.class.getDeclaredField("mapping");
		} catch (Exception ex) {
			OTHERWebSystemInstance.log(ex);
		}
	}

	public Map getClassMap() {
		return this.classes;
	}

	public Map getCollectionMap() {
		return this.collections;
	}

	public void doCompile() {
		this.secondPassCompile();
	}

	/**
	 * Any exception while reading the field yields null.
	 */
	public Mapping getMapping() {
		mappingField.setAccessible(true);
		try {
			return (Mapping) mappingField.get(this);
		} catch (Exception ex) {
			return null;
		}
	}

}
