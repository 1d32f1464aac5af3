/*
 * Callback for a click on a view together with an int position.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.view.View;

public interface OnCustomClickListener {
	public void OnCustomClick(View v,int position);
}
