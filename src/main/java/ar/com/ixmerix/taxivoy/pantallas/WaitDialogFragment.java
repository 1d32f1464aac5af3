package ar.com.ixmerix.taxivoy.pantallas;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Diálogo de espera con el texto del argumento MyDialogFragmentWaitText; lo cierra quien lo abrió.
 */
public class WaitDialogFragment extends DialogFragment {
	public static final String TEXTO = "MyDialogFragmentWaitText";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		// Arguments must be set before showing. A missing TEXTO leaves no message.
		dialog.setMessage(getArguments().getString(TEXTO));
		// No progress value is ever set; it spins until someone dismisses it.
		dialog.setIndeterminate(true);
		return dialog;
	}

	/**
	 * Los que lo abren pueden cerrarlo más de una vez (Start lo cierra con cada respuesta del
	 * viaje): si ya no está en pantalla no hay nada que cerrar.
	 */
	@Override
	public void dismiss() {
		if (getFragmentManager() != null)
			super.dismiss();
	}
}
