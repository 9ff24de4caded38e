/*
 * Drives the JSP tag handlers against Spring's mock page context, request and response by calling
 * doStartTag directly. The field initializers give each test its own request, response and page
 * context, so output never carries over between tests. written() returns all text the response has
 * received so far, so consecutive doStartTag calls show up concatenated in one assertion.
 */
package org.fennolor.other.core.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.jsp.tagext.Tag;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.fennolor.other.core.web.taglib.IncludeOnceTag;
import org.fennolor.other.core.web.taglib.JSONObjectTag;
import org.fennolor.other.core.web.taglib.LanguageTag;
import org.fennolor.other.core.web.taglib.OTHERTagFunction;
import org.fennolor.other.core.web.taglib.StringLimitTag;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

public class OTHERTagLibraryTest {

	private final MockHttpServletRequest request = new MockHttpServletRequest();
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	private final MockPageContext page = new MockPageContext(new MockServletContext(), request, response);

	{
		// The mock response decodes its content with this encoding, so the Chinese text written by
		// the tags reads back unchanged.
		response.setCharacterEncoding("UTF-8");
	}

	private String written() throws Exception {
		return response.getContentAsString();
	}

	@Test
	public void theTagLibraryDeclaresTheHandlers() throws Exception {
		// The descriptor is read from a path relative to the working directory. It must declare
		// five tags, and each named class must implement Tag.
		Document tld = new SAXReader().read(new File("src/main/webapp/WEB-INF/other.tld"));
		List<?> tags = tld.getRootElement().elements("tag");
		assertEquals(5, tags.size());
		for (Object tag : tags) {
			assertTrue(Tag.class.isAssignableFrom(Class.forName(((Element) tag).elementTextTrim("tag-class"))));
		}
		Element function = tld.getRootElement().element("function");
		assertEquals(OTHERTagFunction.class.getName(), function.elementTextTrim("function-class"));
		assertTrue(OTHERTagFunction.contains(Arrays.asList("a", "b"), "b"));
		assertFalse(OTHERTagFunction.contains(Arrays.asList("a", "b"), "c"));
	}

	@Test
	public void includeOncePerRequest() throws Exception {
		IncludeOnceTag include = new IncludeOnceTag();
		include.setPageContext(page);
		include.setPage("/WEB-INF/header.jsp");
		include.doStartTag();
		// The second start in the same request includes nothing, so only one included URL is
		// recorded.
		include.doStartTag();
		assertEquals(Arrays.asList("/WEB-INF/header.jsp"), response.getIncludedUrls());
	}

	@Test
	public void jsonPrintsPathsSizesAndVariablesWithAReusedHandler() throws Exception {
		JSONObjectTag json = new JSONObjectTag();
		json.setPageContext(page);
		json.setAttr("user.name");
		json.setValue(new JSONObject("{\"user\":{\"name\":\"ann\"}}"));
		json.doStartTag();
		// The handler is reused with a new value and the same path, and prints "bob". Next,
		// "size()" prints 1, the number of top-level keys in the object.
		json.setValue(new JSONObject("{\"user\":{\"name\":\"bob\"}}"));
		json.doStartTag();
		json.setAttr("size()");
		json.doStartTag();
		assertEquals("annbob1", written());
		json.setAttr("user");
		json.setVar("u");
		// With a variable set, the object at "user" is placed in the page attribute "u".
		json.doStartTag();
		assertEquals("bob", ((JSONObject) page.getAttribute("u")).getString("name"));
	}

	@Test
	public void langFollowsTheSessionThenTheRequest() throws Exception {
		LanguageTag lang = new LanguageTag();
		lang.setPageContext(page);
		lang.setZh("中文");
		lang.setEn("English");
		// With no session choice, the request's English preference picks "English". The session
		// attribute "zh" set afterwards switches the next output to the Chinese text.
		request.addPreferredLocale(Locale.ENGLISH);
		lang.doStartTag();
		page.getSession().setAttribute(LanguageTag.USER_LANG_SESSION_ATTRIBUTE, "zh");
		lang.doStartTag();
		assertEquals("English中文", written());
	}

	@Test
	public void stringLimitCutsByWidthAndEscapes() throws Exception {
		StringLimitTag limit = new StringLimitTag();
		limit.setPageContext(page);
		limit.setMax(10);
		limit.setValue("ABCDEF");
		limit.doStartTag();
		limit.setValue("中文中文中文");
		limit.doStartTag();
		limit.setValue("<b>&");
		limit.doStartTag();
		// Six capital letters and six Chinese characters are both cut after five, with "..."
		// added. The four-character markup is kept whole but HTML-escaped.
		assertEquals("ABCDE...中文中文中...&lt;b&gt;&amp;", written());
	}
}
