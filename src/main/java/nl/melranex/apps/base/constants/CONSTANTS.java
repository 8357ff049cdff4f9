/*
 * Holds server endpoint addresses built by appending paths to BASE_URL, the names of local
 * information pages, and the keys of two stored location settings.
 */
package nl.melranex.apps.base.constants;

public abstract class CONSTANTS {

  public static final String BASE_URL = "https://www.service.example/gzm/";
  public static final String PHX_BASE_URL = "https://www.service.example/phx/productie/";
  /**
   * String concatenation of constants is resolved at compile time, so this is BASE_URL followed by
   * gzm8/, which again ends in a slash so more path parts can be appended.
   */
  public static final String GZM8_BASE_URL = BASE_URL+"gzm8/";
  public static final String ACKNOWLEDGE_PUSH = BASE_URL+"message";  
  public static final String LOGIN = BASE_URL+"appLogin";
  public static final String LOGGED_IN_HOMEPAGE = BASE_URL+"index.jsp";
  public static final String REGISTRATION_LINK = BASE_URL+"appreg/code_reg";  
  public static final String UPDATEBACKENDAPPINFO = BASE_URL+"appreg/update";
  
  /**
   * These are bare file names, with no directory or scheme in front of them.
   */
  public static final String OVERONS_HTML = "overons.html";
  public static final String MEER_HTML = "meerdossiers.html";
  public static final String GEGEVENS_HTML = "gegevens.html";
  public static final String BEVEILIGING_HTML = "beveiliging.html";
  public static final String DOSSIER_HTML = "about.html";
  public static final String DISCLAIMER_HTML = "disclaimer.html";  
  public static final String HELPDESK_HTML = "helpdesk.html";

  /**
   * These are key names under which values are stored, not the values themselves.
   */
  public static final String KEY_SHOWED_LOCATION_EXPLANATION_DIALOG = "key_showed_location_explanation_dialog";
  public static final String KEY_SHARE_LOCATION = "key_share_location";
}
