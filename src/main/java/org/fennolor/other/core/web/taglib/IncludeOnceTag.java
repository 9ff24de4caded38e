/*
 * JSP tag that includes a page at most once per request, recording each included path as a
 * request-scoped attribute keyed by the hash code of the path.
 */
package org.fennolor.other.core.web.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.fennolor.other.core.utils.OTHERStringUtils;

/**
 * <pre>
Example:
    <aj:includeOnce page="/templates/common/tips.jsp" />
    
    
Or:
    <aj:includeOnce page="/templates/common/tips.jsp">
  		<aj:param name="msg" value="testtime" />
    </aj:includeOnce>
   </pre>
 */
public class IncludeOnceTag extends TagSupport implements Tag
{

	// 包含的页面
	private String page;

	public String getPage()
	{
		return page;
	}

	public void setPage(String page)
	{
		this.page = page;
	}

	@Override
	public int doStartTag() throws JspException
	{
		String bools = (String) pageContext.getAttribute(
				"_include_once_pagehash_" + this.page.hashCode(), PageContext.REQUEST_SCOPE);

		// The first tag for a path finds no marker and stores one; any later tag for that path in
		// the same request finds it and skips both the include and its body.
		if (OTHERStringUtils.isEmpty(bools))
		{
			pageContext.setAttribute("_include_once_pagehash_" + this.page.hashCode(),
					Integer.toString(this.page.hashCode()), PageContext.REQUEST_SCOPE);
		}
		else
		{
			return SKIP_BODY;
		}

		try
		{
			// The marker is already set, so a failed include is not retried; failure skips the
			// body, while success evaluates it.
			pageContext.include(this.page);
		}
		catch (Exception ex)
		{
			return SKIP_BODY;
		}

		return EVAL_BODY_INCLUDE;
	}
}
