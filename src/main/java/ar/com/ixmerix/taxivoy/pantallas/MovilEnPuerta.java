/*
 * Shows a frameless dialog with accept and cancel buttons that passes the choice to a
 * MovilEnPuertaListener and then closes itself.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import ar.com.ixmerix.taxivoy.R;

public class MovilEnPuerta extends DialogFragment{
	
	/**
	 * Held only in memory; set it with setMovilEnPuertaListener before the dialog is shown.
	 */
	private MovilEnPuertaListener listener;
	
	public MovilEnPuerta(){
		// The style is set in the constructor so it is in place before the dialog is created.
		setStyle(DialogFragment.STYLE_NO_FRAME,R.style.DialogoTheme);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	public void setMovilEnPuertaListener(MovilEnPuertaListener listener){
		this.listener=listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// A transparent window background with no dimming lets the layout's own shape show over an
		// unshaded screen.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		View v=inflater.inflate(R.layout.movil_en_puerta, container, false);
		
		Button btn=(Button) v.findViewById(R.id.movilEnPuertaBtnAceptar);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener the buttons do nothing and the dialog stays open.
				if (listener!=null){
					listener.onAceptarClick();
					MovilEnPuerta.this.dismiss();
				}
			}
		});
		
		Button btnc=(Button) v.findViewById(R.id.movilEnPuertaBtnCancelar);
		btnc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null){
					listener.onCancelarClick();
					MovilEnPuerta.this.dismiss();
				}
			}
		});
		
		return v;
	}

}
