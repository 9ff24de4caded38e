/*
 * Stand-in for the ZHConverter library (traditional/simplified Chinese converter), which no
 * registry serves. It hands the conversion on to opencc4j.
 */
package com.spreada.utils.chinese;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

public class ZHConverter {

	public static final int TRADITIONAL = 0;
	public static final int SIMPLIFIED = 1;

	private final int type;

	private ZHConverter(int type) {
		this.type = type;
	}

	/**
	 * 1 converts to simplified Chinese, 0 to traditional Chinese.
	 */
	public static ZHConverter getInstance(int type) {
		return new ZHConverter(type);
	}

	public String convert(String text) {
		if (text == null) {
			return null;
		}
		return type == SIMPLIFIED ? ZhConverterUtil.toSimple(text) : ZhConverterUtil.toTraditional(text);
	}
}
