package ar.com.ixmerix.taxivoy.pantallas;

/**
 * Notifies the host which favorite id the user opened.
 */
public interface FavoritoListaListener {
	void onFavoritoVer(int id);
}
