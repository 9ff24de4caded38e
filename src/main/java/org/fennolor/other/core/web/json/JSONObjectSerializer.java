/*
 * Writes an org.json JSONObject through a Jackson generator, field by field. writeValue is the
 * dispatcher that this class and JSONArraySerializer both use for every value, recursing through
 * the two shared instances for nested objects and arrays.
 */
package org.fennolor.other.core.web.json;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * JSONObject Serializer
 */
public class JSONObjectSerializer extends JSONBaseSerializer<JSONObject>
{

	private static final long serialVersionUID = 1L;

	public static final JSONObjectSerializer instance = new JSONObjectSerializer();

	public JSONObjectSerializer()
	{
		super(JSONObject.class);
	}

	@Override
	public void serialize(JSONObject value, JsonGenerator jgen, SerializerProvider provider) throws IOException
	{
		jgen.writeStartObject();
		for (String key : value.keySet())
		{
			jgen.writeFieldName(key);
			writeValue(value.opt(key), jgen, provider);
		}
		jgen.writeEndObject();
	}

	static void writeValue(Object ob, JsonGenerator jgen, SerializerProvider provider) throws IOException
	{
		// Both a Java null and the library's JSONObject.NULL marker become a JSON null.
		if (ob == null || ob == JSONObject.NULL)
		{
			jgen.writeNull();
		}
		else if (ob instanceof JSONObject)
		{
			instance.serialize((JSONObject) ob, jgen, provider);
		}
		else if (ob instanceof JSONArray)
		{
			JSONArraySerializer.instance.serialize((JSONArray) ob, jgen, provider);
		}
		else
		{
			// Any other value, such as a string, number or boolean, goes through the provider's
			// own serializer lookup.
			provider.defaultSerializeValue(ob, jgen);
		}
	}
}
