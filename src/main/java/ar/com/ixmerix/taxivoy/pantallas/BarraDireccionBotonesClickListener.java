/*
 * Callbacks the host activity implements for the address bar's buttons.
 */
package ar.com.ixmerix.taxivoy.pantallas;

public interface BarraDireccionBotonesClickListener {
	public void onTaxiClickListener();
	public void onMenuClickListener();
}
