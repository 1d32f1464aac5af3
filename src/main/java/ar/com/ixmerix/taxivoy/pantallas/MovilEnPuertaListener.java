/*
 * Receives the user's accept or cancel choice from MovilEnPuerta, just before the dialog closes.
 */
package ar.com.ixmerix.taxivoy.pantallas;

public interface MovilEnPuertaListener {
	 void onAceptarClick();
	 void onCancelarClick();
}
