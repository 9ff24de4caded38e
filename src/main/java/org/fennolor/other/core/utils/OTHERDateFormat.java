/*
 * Wraps one SimpleDateFormat whose pattern is first rewritten, mapping upper-case year and day
 * tokens and lower-case hour tokens to the letters SimpleDateFormat expects. SimpleDateFormat
 * keeps mutable state, so one instance should not be used by several threads at once.
 */
package org.fennolor.other.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OTHERDateFormat {
  private final SimpleDateFormat format;
  private static final Map<String, String> dateFormatExchanger = new HashMap<String, String>();
  static {
    dateFormatExchanger.put("YYYY", "yyyy");
    dateFormatExchanger.put("DD", "dd");
    dateFormatExchanger.put("hh", "HH");
  }

  public OTHERDateFormat(String pattern) {
    for (Map.Entry<String, String> entry : dateFormatExchanger.entrySet()) {
      // "YYYY-MM-DD hh:mm" becomes "yyyy-MM-dd HH:mm"; no replacement produces another key, so
      // HashMap iteration order does not change the result.
      pattern = pattern.replaceAll(entry.getKey(), entry.getValue());
    }
    format = new SimpleDateFormat(pattern);
  }

  public Date parse(String text) throws ParseException {
    return (Date) format.parseObject(text);
  }

  public String format(Date date) {
    return format.format(date);
  }
}
