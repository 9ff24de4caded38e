/*
 * Writes an org.json JSONArray as a Jackson JSON array, handing each element to
 * JSONObjectSerializer.writeValue so that nested objects, arrays and nulls follow the same rules.
 */
package org.fennolor.other.core.web.json;

import java.io.IOException;

import org.json.JSONArray;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * JSONArray Serializer
 */
public class JSONArraySerializer extends JSONBaseSerializer<JSONArray>
{

	private static final long serialVersionUID = 1L;

	/**
	 * The shared instance that writeValue uses for nested arrays.
	 */
	public static final JSONArraySerializer instance = new JSONArraySerializer();

	public JSONArraySerializer()
	{
		super(JSONArray.class);
	}

	@Override
	public void serialize(JSONArray value, JsonGenerator jgen, SerializerProvider provider) throws IOException
	{
		jgen.writeStartArray();
		for (int i = 0; i < value.length(); i++)
		{
			JSONObjectSerializer.writeValue(value.opt(i), jgen, provider);
		}
		jgen.writeEndArray();
	}
}
