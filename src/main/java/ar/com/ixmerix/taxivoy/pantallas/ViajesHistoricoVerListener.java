/*
 * Receives the stored trip that should be requested again.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import ar.com.ixmerix.taxivoy.db.Favoritos;

public interface ViajesHistoricoVerListener
{
	public void onViajeHistoricoVerPedirViaje(Favoritos fav);
}
