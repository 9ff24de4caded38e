/*
 * Converts a dom4j element to an instance of a given class by rendering it as XML text and binding
 * it with one shared Jackson XmlMapper.
 */
package org.fennolor.other.core.utils;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;

import org.dom4j.Element;

public class OTHERXMLUtils {
	private final static XmlMapper mapper = new XmlMapper();
	public static <Tp> Tp convertDomObjectToObject(Element domElement,
			Class<Tp> clz) throws IOException {
		// Elements with no content return null rather than being mapped.
		if (domElement.hasContent()) {
			return mapper.readValue(domElement.asXML(), clz);
		}
		return null;
	}
}
