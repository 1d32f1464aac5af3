package ar.com.ixmerix.taxivoy.pantallas;

import android.support.v4.app.Fragment;

/**
 * Base de los fragmentos de pantalla: los mensajes se muestran con el diálogo de la activity.
 */
public abstract class AbstractFragment extends Fragment {

	/**
	 * Works only while attached to an AbstractFragmentActivity; otherwise the cast throws.
	 */
	public void showDialog(String text) {
		((AbstractFragmentActivity) getActivity()).showDialog(text);
	}
}
