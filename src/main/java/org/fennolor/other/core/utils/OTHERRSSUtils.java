/*
 * Wraps the ROME syndication library to read feeds from a URL or a file, to build RSS 2.0 feeds
 * and entries, and to write feeds to a servlet response, a file or a string. The three output
 * methods catch every exception and log it through OTHERWebSystemInstance instead of throwing, so
 * callers see no error. Only the string variant signals failure, by returning null.
 */
package org.fennolor.other.core.utils;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.SyndFeedOutput;
import com.sun.syndication.io.XmlReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.fennolor.other.core.system.OTHERWebSystemInstance;

public class OTHERRSSUtils {

    /**
     * Feed type set by createFeed and forced by outputRssFeedToResponse.
     */
    private final static String RSS_TYPE = "rss_2.0";

    private final static String MIME_TYPE = "application/xml; charset=UTF-8";

    public static SyndFeed readFeedFromURL(String url) throws Exception {
        XmlReader reader = new XmlReader(new URL(url));
        return new SyndFeedInput().build(reader);
    }

    public static SyndFeed readFeedFromFile(File ffile) throws Exception {
        // A null or nonexistent file is rejected before XmlReader opens it.
        if (ffile == null || !ffile.exists()) {
            throw new FileNotFoundException();
        }
        XmlReader reader = new XmlReader(ffile);
        return new SyndFeedInput().build(reader);
    }

    public static SyndFeed createFeed(String title, String link, String desc) {
        SyndFeed feed = new SyndFeedImpl();
        feed.setTitle(title);
        feed.setLink(link);
        feed.setDescription(desc);
        feed.setFeedType(RSS_TYPE);
        return feed;
    }

    public static SyndEntry createEntry(String title, String link, String author, String content, Date publish) {
        SyndEntry entry = new SyndEntryImpl();
        entry.setTitle(title);
        entry.setLink(link);
        entry.setAuthor(author);
        entry.setPublishedDate(publish);
        // The content becomes the entry description, typed as HTML.
        SyndContent ecnt = new SyndContentImpl();
        ecnt.setType("text/html");
        ecnt.setValue(content);
        entry.setDescription(ecnt);
        return entry;
    }

    public static void outputRssFeedToResponse(HttpServletResponse response, SyndFeed feed) {
        // This mutates the caller's feed, so a feed read in another format is written as RSS 2.0
        // to match the MIME type.
        feed.setFeedType(RSS_TYPE);
        // The content type and charset must be set before getWriter is called, or the writer will
        // not encode as UTF-8.
        response.setContentType(MIME_TYPE);
        try {
            new SyndFeedOutput().output(feed, response.getWriter());
        } catch (Exception ex) {
            OTHERWebSystemInstance.log(ex);
        }
    }

    /**
     * The feed type is not reset here, so the feed is written in whatever type it already carries.
     */
    public static void outputRssFeedToFile(File ofile, SyndFeed feed) {
        try {
            new SyndFeedOutput().output(feed, ofile);
        } catch (Exception ex) {
            OTHERWebSystemInstance.log(ex);
        }
    }

    public static String outputRssFeedToString(SyndFeed feed) {
        try {
            return new SyndFeedOutput().outputString(feed);
        } catch (Exception ex) {
            OTHERWebSystemInstance.log(ex);
            // A null result is the only sign of failure, so callers must check for it.
            return null;
        }
    }
}
