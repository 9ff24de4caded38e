/*
 * JSP tag that cuts a string to a weighted length limit and appends a replacer when it cuts. It
 * then prints the HTML-escaped result, or stores the unescaped result under var in page, request,
 * session or application scope, with any unknown scope name meaning page scope. Chinese characters
 * and ASCII capitals weigh two, and every other char weighs one. Empty input or a max of zero
 * produces nothing, and no variable is stored.
 */
package org.fennolor.other.core.web.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.fennolor.other.core.memory.OTHERStringBuilder;
import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERChineseUtils;
import org.fennolor.other.core.utils.OTHERStringUtils;

/**
 * <pre>
Example:
    other:stringLimit value="${summary}" max="200" replacer="" var=""
                                            
 $(String value, int max, String replaceStr)
        
或:
        <other:stringLimit value="${summary}" />
                                            

CAUTION: 中文字符与大写字母计为二，其它字符计为一.
        
NOTE： var不填时直接输出
	   </pre>
 */
public class StringLimitTag extends TagSupport implements Tag
{

	// PageContext 变量名称，为""时<aj:stringLimit./>
	private String var = "";

	public String getVar()
	{
		return var;
	}

	/**
	 * The empty default makes the tag print rather than store.
	 */
	public void setVar(String var)
	{
		this.var = var;
	}

	// 输入字符
	private String value;

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	// 最大长度
	private int max = 10;

	/**
	 * @return the max
	 */
	public int getMax()
	{
		return max;
	}

	/**
	 * @param max the max to set
	 */
	public void setMax(int max)
	{
		this.max = max;
	}

	// 替换字符
	private String replacer = "...";

	/**
	 * @return the replacer
	 */
	public String getReplacer()
	{
		return replacer;
	}

	/**
	 * @param str the replacer to set
	 */
	public void setReplacer(String str)
	{
		this.replacer = str;
	}

	// set Scope
	private String scope = "request";

	public String getScope()
	{
		return scope;
	}

	public void setScope(String scope)
	{
		this.scope = scope;
	}

	// 参数设定
	@Override
	public int doStartTag() throws JspException
	{

		// null or not
		if (OTHERStringUtils.isEmpty(value) || max == 0) { return SKIP_BODY; }

		// Current
		int valueLen = 0;

		// char的数量计算不是一样的
		char[] vchararray = value.toCharArray();

		// OTHER String Builder
		OTHERStringBuilder osb = new OTHERStringBuilder();

		// 循环每个Char
		for (int i = 0; i < vchararray.length; i++)
		{

			// Chinese
			if (OTHERChineseUtils.isChinese(vchararray[i]))
			{
				valueLen = valueLen + 2;
			}
			else if (vchararray[i] >= 'A' && vchararray[i] <= 'Z')
			{
				// 大写的计二，小写的计一
				valueLen = valueLen + 2;
			}
			else
				valueLen++;

			// A char is kept only while the running weight stays within max, and the first char
			// past it ends the loop: with max 5 and "AbCd" the weights run 2, 3, 5, 6, giving
			// "AbC" plus the replacer.
			if (valueLen <= max)
				osb.append(vchararray[i]);
			else
			{
				// The replacer is not weighed and goes on top of max, and input that fits is kept
				// whole with no replacer.
				if (OTHERStringUtils.isNotEmpty(replacer))
					osb.append(replacer);
				break;
			}
		}

		// 未设置PageContext变量时直接输出
		if (OTHERStringUtils.isEmpty(var))
		{
			// OUT
			final JspWriter out = pageContext.getOut();

			// OUTPUT
			try
			{
				// Only this printed path is escaped, and the value stored under var keeps its raw
				// characters.
				out.print(escapeHtml(osb.toString()));
			}
			catch (IOException ex)
			{
				OTHERWebSystemInstance.log(ex);
			}
		}
		else
		{

			// 认真设置范围
			int theScope = PageContext.PAGE_SCOPE;

			// set
			if (scope.equals("request"))
				theScope = PageContext.REQUEST_SCOPE;
			else if (scope.equals("session"))
				theScope = PageContext.SESSION_SCOPE;
			else if (scope.equals("application"))
				theScope = PageContext.APPLICATION_SCOPE;

			// set focus string
			pageContext.setAttribute(var, osb.toString(), theScope);
		}

		// skip body
		return SKIP_BODY;
	}

	// HTML转义输出文本
	private static String escapeHtml(String text)
	{
		// Turns & < > " ' into entities, so a<b&'c' becomes a&lt;b&amp;&#39;c&#39;, and copies
		// every other char unchanged.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
