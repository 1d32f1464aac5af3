package ar.com.ixmerix.taxivoy.pantallas;

import android.view.View;

/**
 * Click de un botón de una fila de lista: avisa al callback con la vista y la posición de la fila.
 */
public class CustomOnClickListener implements View.OnClickListener {
	private OnCustomClickListener callback;
	/**
	 * The position is fixed at construction, so a row reused for another position needs a new
	 * listener.
	 */
	private int position;

	public CustomOnClickListener(OnCustomClickListener callback, int position) {
		this.callback = callback;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		callback.OnCustomClick(v, position);
	}
}
