/*
 * Holds fixed app identifiers, of which only APP_ID has a value.
 */
package nl.melranex.apps.base.config;

public abstract class APP {
  public static final String PROJECT_NUMBER = null;
  public static final String TRACKING_ID    = null;
  public static final String APP_ID        = "10";
  
}
