/*
 * Implemented by the host activity to show a saved trip on the map.
 */
package ar.com.ixmerix.taxivoy.pantallas;

public interface ViajeGuardadoDialogListener
{
	public void onVerMapaClicked(long idViaje);
}
