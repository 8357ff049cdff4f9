/*
 * Groups constants for the log tag and labels, developer contact links, registration without a
 * phone number, the retry limit, the session length and the debug switch.
 */
package nl.melranex.apps.base.config;

public abstract class CONFIG {
	
  public static final String TAG                       = "Pouce";
  public static final String MESSAGE                   = "Message";
  public static final String TAGSTACK                  = "Stacktrace";
  
  public static final String EMAIL                     = "info@developer.example"; 
  public static final String DEVELOPER_SITE            = "http://developer.example"; 
  public static final String DEVELOPER_URL             = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";

  public static final boolean REG_WITHOUT_PHONE_NUMBER = true;
  
  public static final int    MAX_TRIES                 = 3;
  /**
   * Fifteen times sixty gives 900, so the timeout is counted in seconds.
   */
  public static final int    SESSION_TIMEOUT           = 15 /*minutes*/ * 60;
  public static final boolean DEBUG                    = false; 
}
