/*
 * Static helper that delegates to List.contains, which compares with equals.
 */
package org.fennolor.other.core.web.taglib;

import java.util.List;

/**
 * 标签函数
 */
public class OTHERTagFunction
{

	// 列表是否包含该对象
	public static boolean contains(List list, Object o)
	{
		return list.contains(o);
	}

}
