package ar.com.ixmerix.taxivoy.pantallas;

/**
 * Callback implemented by the activity when the help screen closes.
 */
public interface AyudaListener{
	/**
	 * Method that activity must implement
	 */
	public void onAyudaClose();

}
