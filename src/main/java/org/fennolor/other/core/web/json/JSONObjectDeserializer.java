/*
 * Builds an org.json JSONObject from a Jackson token stream, recursing into itself for nested
 * objects and calling JSONArrayDeserializer for array values. It reads name/value pairs while the
 * current token is FIELD_NAME and returns with the parser on the token that ended the loop,
 * normally END_OBJECT.
 */
package org.fennolor.other.core.web.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject Deserializer
 */
public class JSONObjectDeserializer extends StdDeserializer<JSONObject>
{

	private static final long serialVersionUID = 1L;

	// 共享实例
	public static final JSONObjectDeserializer instance = new JSONObjectDeserializer();

	/**
	 * 默认构造
	 */
	public JSONObjectDeserializer()
	{
		super(JSONObject.class);
	}

	@Override
	public JSONObject deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException,
			JsonProcessingException
	{
		final JSONObject ob = new JSONObject();
		JsonToken t = jp.getCurrentToken();

		// Lets a caller enter either on START_OBJECT or already on the first field name.
		if (t == JsonToken.START_OBJECT)
		{
			t = jp.nextToken();
		}

		// For an empty object {} this is END_OBJECT, so the loop never runs and an empty
		// JSONObject is returned.
		while (t == JsonToken.FIELD_NAME)
		{
			final String fieldName = jp.getCurrentName();
			t = jp.nextToken();
			try
			{
				switch (t)
				{
					case START_OBJECT:
						ob.put(fieldName, this.deserialize(jp, ctxt));
						break;
					case START_ARRAY:
						ob.put(fieldName, JSONArrayDeserializer.instance.deserialize(jp, ctxt));
						break;
					case VALUE_STRING:
						ob.put(fieldName, jp.getText());
						break;
					case VALUE_NUMBER_INT:
						ob.put(fieldName, jp.getNumberValue());
						break;
					case VALUE_NUMBER_FLOAT:
						ob.put(fieldName, jp.getNumberValue());
						break;
					case VALUE_TRUE:
						ob.put(fieldName, Boolean.TRUE);
						break;
					case VALUE_FALSE:
						ob.put(fieldName, Boolean.FALSE);
						break;
					case VALUE_NULL:
						// The NULL sentinel keeps the key present, whereas a Java null passed to
						// put would remove it.
						ob.put(fieldName, JSONObject.NULL);
						break;
					case VALUE_EMBEDDED_OBJECT:
						ob.put(fieldName, jp.getEmbeddedObject());
						break;
					default:
						throw ctxt.mappingException("Urecognized or unsupported JsonToken type: " + t);
				}
			}
			catch (JSONException e)
			{
				// A JSONException thrown by put is reported as a Jackson mapping exception
				// carrying its message.
				throw ctxt.mappingException("Failed to construct JSONObject: " + e.getMessage());
			}
			// Moves past the value, or past the closing token a nested call stopped on, to the
			// next field name or the end token.
			t = jp.nextToken();
		}
		return ob;
	}
}
