/*
 * Converts between a delimited tag string and a list of tags, using a comma by default, and
 * removes repeated tags from a comma-separated string.
 */
package org.fennolor.other.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.fennolor.other.core.data.collection.UniqueList;

public class OTHERTagUtils {
    public static List<String> getTagsFromTagString(String tagstring){
        return getTagsFromTagString(tagstring, ",");
    }
    public static List<String> getTagsFromTagString(String tagstring,String seperate){
        List<String> taglist = new ArrayList();
        if (!OTHERStringUtils.isEmpty(tagstring)) {
            // StringTokenizer treats each character of seperate as a delimiter and skips empty
            // tokens, so a,,b gives a and b. Tokens are not trimmed.
            StringTokenizer tokenlizer = new StringTokenizer(tagstring, seperate);
            while (tokenlizer.hasMoreTokens()) {
                taglist.add(tokenlizer.nextToken());
            }
        }
        return taglist;
    }    
    public static String getTagStringFromTags(List<String> tags){
        return getTagStringFromTags(tags, ",");
    }
    public static String getTagStringFromTags(List<String> tags,String connect){
        return OTHERStringUtils.join(tags, connect);
    }
    /**
     * trim is called on tagstring, so null throws NullPointerException. The remaining tags are
     * rejoined with the one-argument join.
     */
    public static String removeDulplicateTagFromTagString(String tagstring){
         List<String> ltags = new UniqueList<String>();
                    ltags.addAll(Arrays.asList(OTHERStringUtils.split(tagstring.trim(), ",")));
                    tagstring =OTHERStringUtils.join(ltags);
                    return tagstring;
    }
}
