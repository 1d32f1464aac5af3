/*
 * Help screen fragment. It inflates the ayuda layout, and when its close button is pressed it pops
 * the fragment back stack and then calls onAyudaClose() on the hosting activity.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ar.com.ixmerix.taxivoy.R;

/**
 * Pantalla de ayuda; al cerrarla se avisa a la activity con onAyudaClose().
 */
public class Ayuda extends AbstractFragment {
	public static final String TAG = "Ayuda";
	private AyudaListener ayudaListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The activity is kept as the listener. A host that does not implement AyudaListener
			// fails right away at attach with a clearer message, instead of later on the close
			// click.
			ayudaListener = (AyudaListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement AyudaListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ayuda, container, false);
		Button btnCerrar = (Button) view.findViewById(R.id.ayudaBotonCerrar);
		btnCerrar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pop runs before the callback, so the activity reacts after the help fragment
				// has left the back stack.
				getActivity().getSupportFragmentManager().popBackStack();
				ayudaListener.onAyudaClose();
			}
		});
		return view;
	}
}
