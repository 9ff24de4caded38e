/*
 * JSP tag that writes no markup of its own and passes its body through.
 */
package org.fennolor.other.core.web.taglib;

import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <noscript></noscript>
 */
public class NoScriptTag extends TagSupport implements Tag
{

	// 输出标签体
	@Override
	public int doStartTag()
	{
		return EVAL_BODY_INCLUDE;
	}
}
