/*
 * Creates Jackson mappers for JSON, XML and lenient JavaScript-style input, all sharing one
 * configuration. That configuration adds org.json support and relaxed failure settings. One
 * default JSON mapper is kept for shared use.
 */
package org.fennolor.other.core.utils;

import java.io.IOException;
import java.lang.reflect.Method;

import org.fennolor.other.core.web.json.JSONArrayDeserializer;
import org.fennolor.other.core.web.json.JSONArraySerializer;
import org.fennolor.other.core.web.json.JSONObjectDeserializer;
import org.fennolor.other.core.web.json.JSONObjectSerializer;
import org.json.JSONArray;
import org.json.JSONObject;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

public final class OTHERObjectMapperUtils {

	/**
	 * Built once at class load, so a caller that reconfigures it changes it for every user.
	 */
	private static final ObjectMapper defaultJSONMapper = newObjectMapper();

	/**
	 * Generic so that the same settings apply to ObjectMapper and XmlMapper and the subtype comes
	 * back.
	 */
	private static <T extends ObjectMapper> T configure(T mapper) {
		SimpleModule module = new SimpleModule("OTHERJSONModule");
		// These let JSONObject and JSONArray values be written and read in both directions.
		module.addSerializer(JSONObject.class, JSONObjectSerializer.instance);
		module.addSerializer(JSONArray.class, JSONArraySerializer.instance);
		module.addDeserializer(JSONObject.class, JSONObjectDeserializer.instance);
		module.addDeserializer(JSONArray.class, JSONArrayDeserializer.instance);
		mapper.registerModule(module);
		// Input properties with no matching field are ignored instead of failing, and beans
		// without properties serialize as an empty object.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		return mapper;
	}

	public static ObjectMapper newObjectMapper() {
		return configure(new ObjectMapper());
	}

	public static ObjectMapper newXMLMapper() {
		return configure(new XmlMapper());
	}

	/**
	 * Also reads what JavaScript writes: unquoted field names and single quotes.
	 */
	public static ObjectMapper newJavascriptObjectMapper() {
		ObjectMapper mapper = newObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		return mapper;
	}

	public static ObjectMapper getDefaultJSONMapper() {
		return defaultJSONMapper;
	}

	/**
	 * Reads the text as the generic return type of the method.
	 */
	public static Object convertStringToReturnType(ObjectMapper mapper, String content, Method method) throws IOException {
		// Using the generic type keeps type arguments, so a List<Foo> return type yields Foo
		// elements rather than maps.
		return mapper.readValue(content, mapper.getTypeFactory().constructType(method.getGenericReturnType()));
	}
}
