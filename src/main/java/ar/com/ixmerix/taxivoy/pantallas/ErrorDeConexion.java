/*
 * Activity with no layout of its own that only shows a connection-error alert and finishes the
 * activity when the alert goes away.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import ar.com.ixmerix.taxivoy.R;

public class ErrorDeConexion extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    MiAlertDialog alertDialog = new MiAlertDialog(this);

	    alertDialog.setTitle("Error de Conexión");
	    // Setting Dialog Message
	    alertDialog.setMessage("Por favor intente nuevamente");
	    alertDialog.setIcon(R.drawable.taxivoy_icon_noti);

	    // Setting OK Button
	    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Aceptar", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	ErrorDeConexion.this.finish();
		        }
	    	});
	 
	    alertDialog.show();
	}
	/**
	 * Finishing from onStop and onBackPressed, as well as from the Aceptar handler, ends the
	 * activity however the dialog is closed.
	 */
	private class MiAlertDialog extends AlertDialog {
	    protected MiAlertDialog(Context context) {
	        super(context);
	    }
	    @Override
	    protected void onStop() {
	        super.onStop();
	        ErrorDeConexion.this.finish();
	    }
	    @Override
	    public void onBackPressed() {
	    	super.onBackPressed();
	    	ErrorDeConexion.this.finish();
	    }
	}
}
