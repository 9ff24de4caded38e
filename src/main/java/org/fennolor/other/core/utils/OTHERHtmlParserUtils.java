/*
 * Fetches web pages over HTTP and turns HTML into either a Jsoup Document or plain text. Every
 * getHtmlDocument overload fills in defaults and delegates to the five-argument version. The
 * defaults are the shared client, the platform default charset, the Firefox user agent and no
 * cookie. That version validates its arguments, sends one GET, and parses the body only when the
 * status is 200. html2text works on its own: it cleans the markup with Jsoup, then walks it with
 * the Swing HTML parser, collecting trimmed text and breaking lines at div, br and p tags.
 */
package org.fennolor.other.core.utils;

import java.io.StringReader;
import java.nio.charset.Charset;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

public class OTHERHtmlParserUtils {

  //IE 6
  public static final String USER_AGENT_IE6 = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 2.0.50727; InfoPath.1; .NET CLR 1.1.4322)";

  //IE 7
  public static final String USER_AGENT_IE7 = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 2.0.50727; InfoPath.1; .NET CLR 1.1.4322)";

  //IE 8
  public static final String USER_AGENT_IE8 = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; .NET CLR 2.0.50727; InfoPath.1; .NET CLR 1.1.4322)";

  //MAXTHON
  public static final String USER_AGENT_MAXTHON = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; Maxthon 2.0)";

  //FIREFOX
  public static final String USER_AGENT_FIREFOX = "Mozilla/5.0 (X11; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0";

  //SAFARI
  public static final String USER_AGENT_SAFARI = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_7) AppleWebKit/534.16+ (KHTML, like Gecko) Version/5.0.3 Safari/533.19.4";

  //CHROME
  public static final String USER_AGENT_CHROME = "Mozilla/5.0 (compatible) AppleWebKit/534.21 (KHTML, like Gecko) Chrome/11.0.682.0 Safari/534.21";

  //APPLE
  public static final String USER_AGENT_IPHONE = "Mozilla/5.0 (iPhone; U; CPU OS 4_2_1 like Mac OS X) AppleWebKit/532.9 (KHTML, like Gecko) Version/5.0.3 Mobile/8B5097d Safari/6531.22.7";
  public static final String USER_AGENT_IPAD = "Mozilla/5.0 (iPad; U; CPU OS 4_2_1 like Mac OS X) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/4.0.2 Mobile/8C148 Safari/6533.18.5";

  //GOOGLE BOT
  public static final String USER_AGENT_GOOGLE_BOT = "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)";
  //MSN BOT
  public static final String USER_AGENT_MSN_BOT = "msnbot/1.1 (+http://search.msn.com/msnbot.htm)";
  //BING BOT
  public static final String USER_AGENT_BING_BOT = "Mozilla/5.0 (compatible; bingbot/2.0; +http://www.bing.com/bingbot.htm)";
  //BAIDU BOT
  public static final String USER_AGENT_BAIDU_BOT = "Baiduspider+(+http://www.baidu.com/search/spider.htm)";
  //SOUGOU BOT
  public static final String USER_AGENT_SOUGOU_BOT = "Sogou web spider/4.0(+http://www.sogou.com/docs/help/webmasters.htm#07)";


  /**
   * Built once when the class loads and reused by every overload without an HttpClient parameter,
   * so all those calls share one client.
   */
  private static final HttpClient defaultHtmlParserHttpClient = OTHERWebUtils.newHttpClient(10);

  /**
   * Uses the shared client, the JVM default charset, the Firefox user agent and no cookie; the
   * remaining short overloads swap in only the values they take.
   */
  public static Document getHtmlDocument(String url) throws Exception {
    return getHtmlDocument(defaultHtmlParserHttpClient, url, Charset.defaultCharset(), USER_AGENT_FIREFOX, null);
  }

  public static Document getHtmlDocument(String url, String userAgent) throws Exception {
    return getHtmlDocument(defaultHtmlParserHttpClient, url, Charset.defaultCharset(), userAgent, null);
  }

  public static Document getHtmlDocument(String url, String userAgent, String cookie) throws Exception {
    return getHtmlDocument(defaultHtmlParserHttpClient, url, Charset.defaultCharset(), userAgent, cookie);
  }

  public static Document getHtmlDocument(HttpClient httpc, String url) throws Exception {
    return getHtmlDocument(httpc, url, Charset.defaultCharset(), USER_AGENT_FIREFOX, null);
  }

  public static Document getHtmlDocument(HttpClient httpc, String url, String userAgent) throws Exception {
    return getHtmlDocument(httpc, url, Charset.defaultCharset(), userAgent, null);
  }

  public static Document getHtmlDocument(String url, Charset charset) throws Exception {
    return getHtmlDocument(defaultHtmlParserHttpClient, url, charset, USER_AGENT_FIREFOX, null);
  }

  public static Document getHtmlDocument(String url, Charset charset, String userAgent) throws Exception {
    return getHtmlDocument(defaultHtmlParserHttpClient, url, charset, userAgent, null);
  }

  public static Document getHtmlDocument(String url, Charset charset, String userAgent, String cookie) throws Exception {
    return getHtmlDocument(defaultHtmlParserHttpClient, url, charset, userAgent, cookie);
  }

  public static Document getHtmlDocument(HttpClient httpc, String url, Charset charset) throws Exception {
    return getHtmlDocument(httpc, url, charset, USER_AGENT_FIREFOX, null);
  }

  public static Document getHtmlDocument(HttpClient httpc, String url, Charset charset, String userAgent) throws Exception {
    return getHtmlDocument(httpc, url, charset, userAgent, null);
  }

  /**
   * Each check throws IllegalArgumentException before any request is made: for an empty url, an
   * empty userAgent, a null client or a null charset. The charset is handed to Jsoup by name to
   * decode the body, and a null or empty cookie adds no Cookie header.
   */
  public static Document getHtmlDocument(HttpClient httpc, String url, Charset charset, String userAgent, String cookie) throws Exception {
    if (OTHERStringUtils.isEmpty(url)) {
      throw new IllegalArgumentException("URL IS EMPTY");
    }
    if (OTHERStringUtils.isEmpty(userAgent)) {
      throw new IllegalArgumentException("UA IS EMPTY");
    }
    if (httpc == null) {
      throw new IllegalArgumentException("HTTPC IS EMPTY");
    }
    if (charset == null) {
      throw new IllegalArgumentException("CHARSET IS EMPTY");
    }
    HttpGet get = new HttpGet(url);
    get.addHeader("User-Agent", userAgent);
    if (OTHERStringUtils.isNotEmpty(cookie)) {
      get.addHeader("Cookie", cookie);
    }
    HttpResponse resp = httpc.execute(get);
    // Only 200 is accepted; a 404, for example, releases the connection and throws with the
    // message "REQUEST NOT SUCCESS WITH CODE : 404".
    if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
      // Jsoup reads the whole stream while parsing, so the body is consumed before the connection
      // is released on the next line; the url is the base for resolving relative links.
      Document document = Jsoup.parse(resp.getEntity().getContent(), charset.name(), url);
      get.releaseConnection();
      return document;
    } else {
      get.releaseConnection();
      throw new IllegalArgumentException("REQUEST NOT SUCCESS WITH CODE : " + resp.getStatusLine().getStatusCode());
    }
  }


  /**
   * Text chunks are trimmed and appended with no separator, so inline pieces run together. A parse
   * failure is caught, so the method returns whatever text it gathered, possibly an empty string.
   */
  public static String html2text(String html) {
    final StringBuilder sb = new StringBuilder();
    HTMLEditorKit.ParserCallback parserCallback = new HTMLEditorKit.ParserCallback() {
      // Set after any text and cleared once a newline is written. Block tags with no text between
      // them therefore add only one newline, and a block tag before any text adds none.
      public boolean readyForNewline;

      @Override
      public void handleText(char[] data, int pos) {
        String s = new String(data);
        sb.append(s.trim());
        readyForNewline = true;
      }

      @Override
      public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
        // Worked case "<p>Hello</p><p>World</p>": the first p sees the flag false and writes
        // nothing. "Hello" then sets the flag. The second p writes "\n", and the result is
        // "Hello\nWorld".
        if (readyForNewline && (t == HTML.Tag.DIV || t == HTML.Tag.BR || t == HTML.Tag.P)) {
          sb.append("\n");
          readyForNewline = false;
        }
      }

      // The Swing parser reports empty elements such as br here rather than as start tags, so
      // forwarding them lets br break lines too.
      @Override
      public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
        handleStartTag(t, a, pos);
      }
    };

    try {
      // Jsoup.clean with the basic whitelist and div drops tags outside that list before the Swing
      // parser walks the markup. Any parse failure is swallowed, so whatever text was gathered up
      // to that point is still returned.
      new ParserDelegator().parse(new StringReader(Jsoup.clean(html, Whitelist.basic().addTags("div"))), parserCallback, false);
    } catch (Exception e) {
      //ignore
    }
    return sb.toString();
  }
}
