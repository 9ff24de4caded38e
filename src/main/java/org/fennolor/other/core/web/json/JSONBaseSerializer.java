/*
 * Generic Jackson serializer base that hands its handled type straight to StdSerializer.
 */
package org.fennolor.other.core.web.json;

import com.fasterxml.jackson.databind.ser.std.StdSerializer;

/**
 * JSON序列化器的基类
 */
abstract class JSONBaseSerializer<T> extends StdSerializer<T>
{

	// constructor
	protected JSONBaseSerializer(Class<T> type)
	{
		super(type);
	}
}
