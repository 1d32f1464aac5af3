/*
 * Callbacks from the trip history list: view a trip by id, or handle a long-pressed trip.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import ar.com.ixmerix.taxivoy.db.ViajesHistorial;

public interface ViajesHistoricoListaListener
{
	public void onViajeHistoricoVer(long idViaje);
	
	public void onViajeHistoricoLongClick(ViajesHistorial viaje);
	
}
