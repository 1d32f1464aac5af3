/*
 * Receives the time picked in TimeDialogFragment as a Calendar.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import java.util.Calendar;

public interface TimeDialogFragmentListener
{
	public void timeDialogFragmentTimeSet(Calendar date);
}
