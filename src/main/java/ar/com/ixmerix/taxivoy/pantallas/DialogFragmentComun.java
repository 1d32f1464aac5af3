package ar.com.ixmerix.taxivoy.pantallas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Diálogo de mensaje con el texto del argumento MyDialogFragmentText y un botón que lo cierra.
 */
public class DialogFragmentComun extends DialogFragment {
	public static final String TEXTO = "MyDialogFragmentText";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Needs arguments holding TEXTO, or getArguments() is null and this throws. Aceptar has no
		// listener, so clicking it only closes the dialog.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(TEXTO))
				.setPositiveButton("Aceptar", null)
				.create();
	}
}
