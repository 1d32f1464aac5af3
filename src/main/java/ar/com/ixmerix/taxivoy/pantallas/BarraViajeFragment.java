/*
 * Trip status bar fragment. It shows a message and an address, and forwards cancel and menu clicks
 * to the host's BarraViajeBotonesClickListener. The message is kept in the shared Configuracion
 * under TEXTO: it is written when the view is created from arguments and on every pause, then read
 * back in onActivityCreated. A recreated bar therefore shows the last message even without
 * arguments.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.StartApplication;

/**
 * Barra para la parte inferior de la pantalla
 * 
 *
 */
public class BarraViajeFragment extends AbstractFragment {
	/**
	 * These are the argument keys; TEXTO also names the Configuracion entry that holds the
	 * message.
	 */
	public static final String TEXTO = "BarraViajeTexto";//Texto a mostrar en la barra
	public static final String DOMICILIO = "BarraViajeDomicilio";//Texto con el domicilio
	public static final String TAG ="BarraViajeFragment";
	
	BarraViajeBotonesClickListener cancelarClickListener;
	private TextView txtTexto;
	private TextView txtDireccion;
	
	/**
	 * cuando se ejecuta onAttach para poder volver a llamar a la activity en caso de que la activity cambie de configuración
	 */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	cancelarClickListener= (BarraViajeBotonesClickListener) activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BarraViajeBotonesClickListener");
        }
    }

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.barra_viaje, container, false);
        txtTexto = (TextView) view.findViewById(R.id.barraViajeTexto);
        txtDireccion= (TextView) view.findViewById(R.id.barraViajeDireccion);

	    // The argument text must be saved here because onActivityCreated runs after onCreateView
	    // and overwrites the label with the stored value. Without this step, the older stored text
	    // would replace the new message.
	    if (getArguments()!=null){
	    	txtTexto.setText(getArguments().getString(TEXTO));
	    	String domicilio=getArguments().getString(DOMICILIO);
	    	// With a null address, setText is not called and the label keeps the layout's text.
	    	if (domicilio != null){
	    		txtDireccion.setText(domicilio);
	    	}
			Configuracion conf = StartApplication.getConfiguracion();
    		conf.setString(TEXTO, txtTexto.getText().toString());
	    }
	    
	    final ImageButton btn = (ImageButton) view.findViewById(R.id.barraViajeBtnCancelar);
	    btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              cancelarClickListener.onCancelar();
            }
        });
	    
	    final ImageButton btnMenu = (ImageButton) view.findViewById(R.id.barraViajeBtnMenu);
	    btnMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              cancelarClickListener.onMenuClickListener();
            }
        });

	    return view;
	}
    
	public void onPause() {
		super.onPause();
		//Guardar el texto en la configuracion
		Configuracion conf = StartApplication.getConfiguracion();
   		// Stores whatever setTexto last set, so the message survives the fragment's view being
   		// rebuilt.
   		conf.setString(TEXTO, txtTexto.getText().toString());
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//Restaurar el texto
		String texto = StartApplication.getConfiguracion().getString(TEXTO);
		txtTexto.setText(texto);
	}
	
	/**
	 * Both setters need onCreateView to have run. setDireccion ignores null and keeps the current
	 * address.
	 */
	public void setTexto(String texto){
		txtTexto.setText(texto);
	}
	public void setDireccion(String domicilio){
		if (domicilio != null){
    		txtDireccion.setText(domicilio);
    	}
	}
}
