package ar.com.ixmerix.taxivoy.pantallas;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker in 24-hour format, preset from the DATE argument (epoch millis) or from the current
 * time.
 */
public class TimeDialogFragment extends DialogFragment
{
	public static String TAG = "DateDialogFragment";
	public static String DATE = "DateDialgoDate";
	public static String TITULO = "DateDialgoTitle";
	private Calendar sDate;
	
	private TimeDialogFragmentListener sListener;
	
	private boolean entro= false;
	
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
	{
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// se pasa a un calendario los datos seteados
			Calendar newDate = Calendar.getInstance();
			// Only hour and minute change; date, seconds and millis stay current. Picking 14:30 at
			// 09:12:45 gives today at 14:30:45.
			newDate.set(newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
			
			// se notifica al listener la hora seteada, una sola vez; si el diálogo se recreó
			// (p. ej. al rotar) ya no tiene listener
			if(!entro && sListener != null)
			{
				entro=true;
				sListener.timeDialogFragmentTimeSet(newDate);
			}
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Calendar cal = Calendar.getInstance();
		
		// si quiero cargar el timepickerdialog con una hora pre-seteada...
		if (getArguments() != null && getArguments().containsKey(DATE))
		{
			// Only the hour and minute of this value reach the picker.
			cal.setTimeInMillis(getArguments().getLong(DATE));
		}
		
		sDate = cal;
		
		// creo el dialog timepicker y le paso la hora
		return new TimePickerDialog(getActivity(), timeSetListener, sDate.get(Calendar.HOUR_OF_DAY), sDate.get(Calendar.MINUTE), true);
	}
	
	public void setTimeDialogFragmentListener(TimeDialogFragmentListener listener)
	{
		sListener = listener;
	}
}
