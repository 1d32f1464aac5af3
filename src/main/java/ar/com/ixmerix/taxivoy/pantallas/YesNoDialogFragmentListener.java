package ar.com.ixmerix.taxivoy.pantallas;

/**
 * Interface creada para manejar a traves del main los eventos de los botones
 * Positivo y Negativo del [YesNoDialogFragment] el cual a su vez es un
 * Dialog-Fragment.
 * 
 */
public interface YesNoDialogFragmentListener {
	/**
	 * The requestCode passed on is the one the dialog was opened with, so one listener can tell
	 * several dialogs apart.
	 */
	abstract void onYesButtonClicked(int requestCode);

	abstract void onNoButtonClicked(int requestCode);
}
