/*
 * Builds an org.json JSONArray from a Jackson token stream, recursing into itself for nested
 * arrays and handing nested objects to JSONObjectDeserializer. The parser is expected to sit on
 * the array's START_ARRAY token, and each token up to the matching END_ARRAY becomes one element.
 */
package org.fennolor.other.core.web.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONArray Deserializer
 */
public class JSONArrayDeserializer extends StdDeserializer<JSONArray>
{

	private static final long serialVersionUID = 1L;

	// 共享实例
	public static final JSONArrayDeserializer instance = new JSONArrayDeserializer();

	/**
	 * 默认构造
	 */
	public JSONArrayDeserializer()
	{
		super(JSONArray.class);
	}

	@Override
	public JSONArray deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
			JsonProcessingException
	{
		final JSONArray array = new JSONArray();
		JsonToken t;
		// Each nested call consumes tokens through its own closing token, so the next nextToken
		// here lands on the sibling element, and END_ARRAY ends only this level.
		while ((t = jp.nextToken()) != JsonToken.END_ARRAY)
		{
			switch (t)
			{
				case START_OBJECT:
					array.put(JSONObjectDeserializer.instance.deserialize(jp, ctxt));
					continue;
				case START_ARRAY:
					array.put(deserialize(jp, ctxt));
					continue;
				case VALUE_STRING:
					array.put(jp.getText());
					continue;
				case VALUE_NUMBER_INT:
					// getNumberValue keeps the parser's own numeric type, such as Integer, Long or
					// BigInteger.
					array.put(jp.getNumberValue());
					continue;
				case VALUE_NUMBER_FLOAT:
					array.put(jp.getNumberValue());
					continue;
				case VALUE_TRUE:
					array.put(Boolean.TRUE);
					continue;
				case VALUE_FALSE:
					array.put(Boolean.FALSE);
					continue;
				case VALUE_NULL:
					// JSONObject.NULL keeps a slot for JSON null.
					array.put(JSONObject.NULL);
					continue;
				case VALUE_EMBEDDED_OBJECT:
					array.put(jp.getEmbeddedObject());
					continue;
				default:
					throw ctxt.mappingException("Unrecognized or unsupported JsonToken type: " + t);
			}
		}
		return array;
	}
}
