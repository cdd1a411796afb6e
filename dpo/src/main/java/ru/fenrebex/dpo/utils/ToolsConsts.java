/*
 * Shared constants: the value 302, UTF-8 as a name and as a Charset, and an application-name key.
 */
package ru.fenrebex.dpo.utils;

import java.nio.charset.Charset;

public class ToolsConsts {

  public static final int SERVICE_302_REDIRECT_CODE = 302;

  public static final String DEFAULT_ENCODING = "UTF-8";

  public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

  public static final String APP_NAME = "APP_NAME";

}
