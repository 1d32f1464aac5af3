/*
 * Address form with calle, altura, piso and detalle fields that hands itself to the host activity
 * when the Pedido button is pressed. The host must implement DireccionDialogFragmentListener,
 * which is checked in onAttach. The getters read the current view contents rather than stored
 * copies. Typing in the calle field reveals a spinner backed by CallesAutoCompleteAdapter. While
 * that spinner is visible, a calle must be picked from it. Arguments may prefill calle and altura.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ar.com.ixmerix.taxivoy.R;

import java.util.Calendar;

public class DireccionFragment extends AbstractFragment{
	private DireccionDialogFragmentListener botonClickListener;
	private EditText txtDomicilioCalle;
	private EditText txtDomicilioAltura;
	private EditText txtDomicilioPiso;
	private EditText txtDomicilioDetalle;
	private Spinner  spinCalle;
	private String   fechaDiferido;
	public final static String TAG = "DialogFragmentDireccion";
	/**
	 * Argument keys. This class reads only DOMICILIO_CALLE and DOMICILIO_ALTURA.
	 */
	public final static String DOMICILIO_CALLE = "DomicilioCalle";
	public final static String DOMICILIO_ALTURA = "DomcilioAltura";
	public final static String DOMICILIO_PISO = "DomicilioPiso";
	public final static String DOMICILIO_DETALLE = "DomicilioDetalle";
	public final static String DOMICILIO_FECHA = "DomicilioFecha";
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The host activity itself is the listener. Rethrowing with the activity's name makes
			// a wrong host fail at attach time instead of on the first click.
			botonClickListener = (DireccionDialogFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DireccionDialogFragmentListener");
		}	
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.domicilio_detalle, container, false);
		
		txtDomicilioCalle=(EditText)view.findViewById(R.id.domicilioCalle);
		spinCalle=(Spinner)view.findViewById(R.id.domicilioSpinnerCalle);
		spinCalle.setAdapter(new CallesAutoCompleteAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, txtDomicilioCalle));
		
		txtDomicilioAltura=(EditText)view.findViewById(R.id.domicilioAltura);
		
		Bundle bundle=getArguments();
		if(bundle!=null){
			txtDomicilioCalle.setText(bundle.getString(DOMICILIO_CALLE));
			// getInt gives 0 when the key is absent, and any value of 0 or less leaves the field
			// blank. For example, 742 is shown as "742".
			int altura=bundle.getInt(DOMICILIO_ALTURA);
			if(altura>0)txtDomicilioAltura.setText(""+altura);
		}
		
		txtDomicilioCalle.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// The watcher is added after the prefill, so arguments don't reveal the spinner.
				// Any later edit does, and nothing here hides it again.
				spinCalle.setVisibility(View.VISIBLE);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		txtDomicilioPiso=(EditText)view.findViewById(R.id.domicilioPiso);
		txtDomicilioDetalle=(EditText)view.findViewById(R.id.domicilioDetalle);

		Button btnPedido=(Button)view.findViewById(R.id.domicilioBotonPedido);
		btnPedido.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// INVALID_ROW_ID means nothing is selected. When the spinner is hidden, the check
				// is skipped and the typed calle is used.
				if(spinCalle.getVisibility()==View.VISIBLE&&spinCalle.getSelectedItemId()==Spinner.INVALID_ROW_ID){
					showDialog("Debe seleccionar una calle válida");
				}else{
					// The pop runs later, so the listener still reads the views; popping first keeps
					// a message the listener shows from being the entry popped.
					getActivity().getSupportFragmentManager().popBackStack();
					botonClickListener.onBotonPedidoClick(DireccionFragment.this);
				}
			}
		});
		return view;
	}
	@SuppressWarnings("unused")
	private void diferidoSetearHora(){
		TimeDialogFragment ddf=new TimeDialogFragment();
		ddf.setTimeDialogFragmentListener(new TimeDialogFragmentListener() {
			public void timeDialogFragmentTimeSet(Calendar date) {
			}
		});
		ddf.show(getActivity().getSupportFragmentManager(), "time picker dialog fragment");
	}


	/////////////////////////////////
	// Obtencion de datos
	////////////////////////////////
	public String getCalle() {
		// When the spinner is visible, its selected entry wins over the typed text.
		return (spinCalle.getVisibility()==View.VISIBLE?spinCalle.getSelectedItem().toString():txtDomicilioCalle.getText().toString());
	}
	public int getAltura() {
		// An empty field gives -1. Otherwise the text is parsed as is, so "15" gives 15.
		return ((txtDomicilioAltura.getText().toString().length()>0)?Integer.parseInt(txtDomicilioAltura.getText().toString()):-1);
	}
	public String getPiso() {
		return txtDomicilioPiso.getText().toString();
	}
	public String getDetalle() {
		return txtDomicilioDetalle.getText().toString();
	}
	public String getFecha() {
		// Always returns an empty string.
		return "";
	}
}
