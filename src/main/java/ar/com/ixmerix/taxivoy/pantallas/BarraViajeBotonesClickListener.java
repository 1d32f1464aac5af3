/*
 * Callbacks the host activity implements for the trip bar's buttons.
 */
package ar.com.ixmerix.taxivoy.pantallas;

public interface BarraViajeBotonesClickListener {
	public void onCancelar();
	public void onMenuClickListener();
}
