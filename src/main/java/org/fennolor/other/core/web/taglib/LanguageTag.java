/*
 * JSP tag that prints one of seven per-language strings given as attributes, choosing by a
 * language code from the session or, when that is empty, from the request locale. Any other code
 * prints an empty string. Write failures are logged instead of thrown, so the page keeps
 * rendering, and the body is never evaluated.
 */
package org.fennolor.other.core.web.taglib;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

import org.fennolor.other.core.system.OTHERWebSystemInstance;
import org.fennolor.other.core.utils.OTHERStringUtils;

/**
 * <pre>
Example:
    <other:lang zh="汉语" en="English" />
   </pre>
 */
public class LanguageTag extends TagSupport implements Tag
{

	// 当前AJ语言
	public static final String USER_LANG_SESSION_ATTRIBUTE = "_other_lang_";

	// 默认语言
	public static final String USER_LANG_SESSION_DEFAULT = Locale.getDefault().getLanguage()
			.toLowerCase();

	// 中文
	private String zh;

	// 英文
	private String en;

	// 日文
	private String ja;

	// 韩文
	private String ko;

	// 法语
	private String fr;

	// 德语
	private String de;

	// 意大利语
	private String it;

	// getters-setters
	public String getKo()
	{
		return ko;
	}

	/**
	 * The container sets each attribute from the tag markup before doStartTag runs; an attribute
	 * left out stays null.
	 */
	public void setKo(String ko)
	{
		this.ko = ko;
	}

	public String getDe()
	{
		return de;
	}

	public void setDe(String de)
	{
		this.de = de;
	}

	public String getFr()
	{
		return fr;
	}

	public void setFr(String fr)
	{
		this.fr = fr;
	}

	public String getIt()
	{
		return it;
	}

	public void setIt(String it)
	{
		this.it = it;
	}

	public String getJa()
	{
		return ja;
	}

	public void setJa(String ja)
	{
		this.ja = ja;
	}

	public String getEn()
	{
		return en;
	}

	public void setEn(String en)
	{
		this.en = en;
	}

	public String getZh()
	{
		return zh;
	}

	public void setZh(String zh)
	{
		this.zh = zh;
	}

	// 参数设定
	@Override
	public int doStartTag() throws JspException
	{

		// OUT
		final JspWriter out = pageContext.getOut();

		// current language
		String lang = (String) pageContext.getSession().getAttribute(USER_LANG_SESSION_ATTRIBUTE);

		// is empty
		if (OTHERStringUtils.isEmpty(lang))
		{
			// fall back to the language of the request locale
			lang = pageContext.getRequest().getLocale().getLanguage().toLowerCase();
		}

		// if ZH, put ZH
		if (lang.equals("zh"))
		{
			// OUTPUT
			try
			{
				// Reached only when lang equals "zh" exactly; the session value is compared as
				// stored, so only the locale fallback is lower-cased and a stored "ZH" falls
				// through to the empty output.
				out.print(zh);
			}
			catch (IOException ex)
			{
				// Logged rather than rethrown, so the page continues without this text.
				OTHERWebSystemInstance.log(ex);
			}
		}
		else if (lang.equals("en"))
		{
			// OUTPUT
			try
			{
				// JspWriter.print writes the text "null" for a null String, which is what appears
				// when the chosen language's attribute was not given.
				out.print(en);
			}
			catch (IOException ex)
			{
				OTHERWebSystemInstance.log(ex);
			}
		}
		else if (lang.equals("ja"))
		{
			// OUTPUT
			try
			{
				out.print(ja);
			}
			catch (IOException ex)
			{
				OTHERWebSystemInstance.log(ex);
			}
		}
		else if (lang.equals("ko"))
		{
			// OUTPUT
			try
			{
				out.print(ko);
			}
			catch (IOException ex)
			{
				OTHERWebSystemInstance.log(ex);
			}
		}
		else if (lang.equals("fr"))
		{
			// OUTPUT
			try
			{
				out.print(fr);
			}
			catch (IOException ex)
			{
				OTHERWebSystemInstance.log(ex);
			}
		}
		else if (lang.equals("de"))
		{
			// OUTPUT
			try
			{
				out.print(de);
			}
			catch (IOException ex)
			{
				OTHERWebSystemInstance.log(ex);
			}
		}
		else if (lang.equals("it"))
		{
			// OUTPUT
			try
			{
				out.print(it);
			}
			catch (IOException ex)
			{
				OTHERWebSystemInstance.log(ex);
			}
		}
		else
		{
			// OUTPUT
			try
			{
				// Codes outside the seven, such as "es", print nothing.
				out.print("");
			}
			catch (IOException ex)
			{
				OTHERWebSystemInstance.log(ex);
			}
		}

		// skip body
		return SKIP_BODY;
	}
}
