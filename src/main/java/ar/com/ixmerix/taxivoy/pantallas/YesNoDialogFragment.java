/*
 * Yes/no confirmation dialog showing the TEXTO argument. Each button reports in one of two ways.
 * If setDialogListener was called, the listener gets the caller id. Otherwise the target
 * fragment's onActivityResult gets its request code, RESULT_OK and an intent whose BOTON_APRETADO
 * extra is SI or NO. The dialog then dismisses itself. Without TEXTO, it is shown empty with no
 * buttons.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ar.com.ixmerix.taxivoy.R;

public class YesNoDialogFragment extends DialogFragment
{
	private TextView							txtTexto;
	
	/**
	 * Values of the BOTON_APRETADO extra. Both buttons send RESULT_OK, so the receiver must read
	 * this extra to know which one was pressed.
	 */
	public static final int						SI					= 1;
	public static final int						NO					= 2;
	
	// id del dialogfragment
	public static final int						DIALOG_FRAGMENT_YESNO= 2322;
	
	private YesNoDialogFragmentListener			dialogListener;
	
	/**
	 * Returned unchanged to the listener, so one listener can tell several dialogs apart.
	 */
	private int									dialogCallerId;
	
	// key
	public static final String					BOTON_APRETADO		= "DialogFragmentYesNo.BOTON";
	
	// texto a mostrar
	public static final String					TEXTO				= "DialogFragmentYesNo.Texto";
	
	/**
	 * Asigna el listener del dialogo y el id de quien lo llama
	 */
	public void setDialogListener(YesNoDialogFragmentListener listener, int dialogCallerId)
	{
		this.dialogListener = listener;
		this.dialogCallerId = dialogCallerId;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity());
		// Called before setContentView, because the window rejects the feature request once
		// content has been added.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		if (getArguments() != null && getArguments().containsKey(TEXTO))
		{
			
			dialog.setContentView(R.layout.dialog_yes_no);
			
			txtTexto = (TextView) dialog.findViewById(R.id.dialog_yes_no_text);
			
			txtTexto.setText(getArguments().getString(TEXTO));
			
			Button btnSi = (Button) dialog.findViewById(R.id.dialog_yes_not_boton_si);
			
			btnSi.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// resultado para el fragment destino si no hay listener
					Intent intent = new Intent();
					intent.putExtra(BOTON_APRETADO, SI);
					
					if(dialogListener!=null)
						dialogListener.onYesButtonClicked(dialogCallerId);
					else
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
					dismiss();
				}
			});
			
			Button btnNo = (Button) dialog.findViewById(R.id.dialog_yes_not_boton_no);
			
			btnNo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					// Built the same way as the yes button's intent, differing only in NO.
					intent.putExtra(BOTON_APRETADO, NO);
					
					if(dialogListener!=null)
						dialogListener.onNoButtonClicked(dialogCallerId);
					else
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
					dismiss();
				}
			});
			
		}
		
		return dialog;
	}
}
