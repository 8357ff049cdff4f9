/*
 * Holds integer request codes; only UPDATE_REMARKS, with value 3, is defined.
 */
package nl.melranex.apps.spiro.constants;

public abstract class SPIRO_REQUEST_CODES {

    public static final int UPDATE_REMARKS = 3;

}
