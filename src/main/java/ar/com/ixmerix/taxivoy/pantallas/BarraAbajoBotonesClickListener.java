package ar.com.ixmerix.taxivoy.pantallas;

/**
 * Bottom bar buttons; the hosting activity must implement this interface.
 */
public interface BarraAbajoBotonesClickListener {
	/* método implementado por la activity*/
	public void onFavoritosClickListener();
	/* método implementado por la activity*/
	public void onHistoricoClickListener();
	
	public void onBackClickListener();
	
	public void onAyudaClickListener();
}
