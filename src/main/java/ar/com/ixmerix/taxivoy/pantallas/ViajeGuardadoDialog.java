/*
 * Dialog shown after a trip is saved. It displays the MENSAJE argument and remembers the ID_VIAJE
 * argument. The close button finishes the host activity. The map button hands the trip id to the
 * activity, then dismisses the dialog. onAttach requires the activity to implement
 * ViajeGuardadoDialogListener and throws ClassCastException if it does not.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ar.com.ixmerix.taxivoy.R;

public class ViajeGuardadoDialog extends DialogFragment
{
	// TEXTO
	public static final String		MENSAJE			= "ViajeGuardadoDialogMensaje";
	
	// NUMERO DE VIAJE
	public static final String		ID_VIAJE		= "ViajeGuardadoDialogIdViaje";
	
	private ViajeGuardadoDialogListener	onClickListener;
	
	/**
	 * Stays 0 when the ID_VIAJE argument is absent, and 0 is then what onVerMapaClicked receives.
	 */
	private long idViaje = 0;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try
		{
			onClickListener = (ViajeGuardadoDialogListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement ViajeGuardadoDialogListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity());
		
		// Without arguments, the dialog is returned with no layout and no buttons.
		if (getArguments() != null)
		{
			if (getArguments().containsKey(ID_VIAJE))
				idViaje = getArguments().getLong(ID_VIAJE);
			
			// Must come before setContentView, because Android rejects requestFeature once content
			// has been added.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			
			dialog.setContentView(R.layout.viaje_guardado);
			
			TextView txt = (TextView) dialog.findViewById(R.id.viajeGuardadoTexto);
			
			String mensaje = getArguments().getString(MENSAJE);
			
			txt.setText(mensaje);
			
			Button btnCerrar = (Button) dialog.findViewById(R.id.viajeGuardadoCerrar);
			
			btnCerrar.setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												// se cierra la activity
												getActivity().finish();
											}
										});
			
			Button btnMapa = (Button) dialog.findViewById(R.id.viajeGuardadoMapa);
			
			btnMapa.setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												// notificamos que se quiere ver el viaje en el mapa
												onClickListener.onVerMapaClicked(idViaje);
												// The listener is notified before dismissing, while
												// the dialog is still attached.
												ViajeGuardadoDialog.this.dismiss();
											}
										});
		}
		
		return dialog;
	}
}
