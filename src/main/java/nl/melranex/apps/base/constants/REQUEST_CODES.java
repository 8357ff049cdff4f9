/*
 * Distinct integer request codes, zero to three, that tell which request a returned result
 * answers.
 */
package nl.melranex.apps.base.constants;

public abstract class REQUEST_CODES {

  public static final int CHECK_FOR_GOOGLE_PLAY_SERVICES = 0;
  public static final int CHOOSE_CODE = 1;
  public static final int REPEAT_CODE = 2;
  public static final int LOG_IN = 3;
}
