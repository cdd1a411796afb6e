/*
 * Small helpers: random uppercase UUID strings, timestamped console logging, empty checks, and
 * appending one query parameter to a URL.
 */
package ru.fenrebex.dpo.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

/**
 * Набор методов утилит для прямого использования в коде
 */
public class Utils {

  public static final String DEFAULT_ENCODING = "UTF-8";

  public static String getUUID() {
    return UUID.randomUUID().toString().toUpperCase();
  }

  /**
   * The message is itself a format pattern, so a literal % in it must be written as %%; the
   * timestamp is year.day.month hour:minute:second.millis.
   */
  public static void log(String message, Object... params) {
    String s = String.format(message, params);
    String mes = String.format("%1$tY.%1$td.%1$tm %1$tH:%1$tM:%1$tS.%1$tL\t%2$s", new Date(), s);
    System.out.println(mes);
  }

  public static void log(Throwable e, String message, Object... params) {
    String s = String.format(message, params);
    String mes = String.format("%1$tY.%1$td.%1$tm %1$tH:%1$tM:%1$tS.%1$tL\t%2$s", new Date(), s);
    System.out.println(mes);
    e.printStackTrace();
  }
  
  public static void log(Throwable e) {
	    System.out.println(String.format("%1$tY.%1$td.%1$tm %1$tH:%1$tM:%1$tS.%1$tL", new Date()));
	    e.printStackTrace();
	  }

  /**
   * A null array, or any element that is null or has empty text, gives true; an empty array gives
   * false.
   */
  public static boolean isOneEmpty(Object... objs) {
    if (objs == null) {
      return true;
    }
    for (Object obj : objs) {
      if (isStringEmpty(obj)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isStringEmpty(Object obj) {
    return obj == null || StringUtils.isEmpty(obj.toString());
  }

  public static String addUrlParam(String url, String param, String value) throws UnsupportedEncodingException {
    // Only the value is URL-encoded: an empty url gives "?p=v", "/a" gives "/a?p=v" and "/a?x=1"
    // gives "/a?x=1&p=v".
    String res = param + "=" + URLEncoder.encode(value, DEFAULT_ENCODING);
    if (StringUtils.isEmpty(url)) {
      return "?" + res;
    } else {
      return !url.contains("?") ? url + "?" + res : url + "&" + res;
    }
  }
}
