/*
 * Callbacks the activity hosting MapaFragment implements to hear about map readiness, resume,
 * drags and addresses.
 */
package ar.com.ixmerix.taxivoy.pantallas;

public interface MapaListener {

	public void onActivityCreated();

	public void onMapaResume();

	public void onMarkerDrag();

	public void setBarraViajeText(String titulo, String detalle);

	/**
	 * altura is -1 when no house number was found.
	 */
	public void onPositionChanged(String nombreDireccion, int altura, String localidad, String provincia, String pais);
}
