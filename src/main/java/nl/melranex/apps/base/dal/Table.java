/*
 * Contract through which Database creates and converts each table.
 */
package nl.melranex.apps.base.dal;

public interface Table {
	
	public String getName();
	public void create();
	public void convert(int fromVersion);
}
