/*
 * Declares one callback that receives a Calendar holding the chosen date.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import java.util.Calendar;

public interface DateDialogFragmentListener {
	public void dateDialogFragmentDateSet(Calendar date);
}
