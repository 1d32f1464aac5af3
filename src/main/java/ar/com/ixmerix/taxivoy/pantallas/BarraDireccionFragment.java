/*
 * Top address bar fragment. Its taxi and menu buttons forward to the host's
 * BarraDireccionBotonesClickListener, and its label shows a street and number set from outside.
 * setCalle and setAltura each store their part and then redraw the label from both stored values,
 * so they can be called in either order.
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

public class BarraDireccionFragment extends AbstractFragment {
	
	public static final String TAG ="BarraDireccionFragment";
	BarraDireccionBotonesClickListener taxiClickListener;
	private TextView txtDireccion;
	/**
	 * A value of zero or less means no street number is shown.
	 */
	private int altura=0;
	private String calle="";
	
	/**
	 * cuando se ejecuta onAttach para poder volver a llamar a la activity en caso de que la activity cambie de configuración
	 */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The host must implement the interface; otherwise attaching fails with a
        	// ClassCastException.
        	taxiClickListener= (BarraDireccionBotonesClickListener) activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BarraDireccionBotonesClickListener");
        }
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.barra_direccion, container, false); 
	    txtDireccion = (TextView) view.findViewById(R.id.mapDireccion);
	    ImageButton btn = (ImageButton) view.findViewById(R.id.mapBotonEnviar);
	    btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              taxiClickListener.onTaxiClickListener();
            }
        });
	    
	    ImageButton btnMenu = (ImageButton) view.findViewById(R.id.mapBotonMenu);
	    btnMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              taxiClickListener.onMenuClickListener();
            }
        });
	    return view;
	}
    public void limpiar(){
    	
    }
	
	public void setAltura(int altura) {
		this.altura = altura;
		setDireccion(calle, altura);
	}
	public void setCalle(String calle) {
		this.calle = calle;
		setDireccion(calle, altura);
	}
	/**
	 * txtDireccion exists only after onCreateView, so both setters need the view to be created
	 * first. Example: calle "Mitre" with altura 1200 shows "Mitre 1200"; with altura 0 it shows
	 * only "Mitre".
	 */
	private void setDireccion(String calle,int altura){
		if (altura > 0) {
			txtDireccion.setText(calle + " " + altura);
		} else
			txtDireccion.setText(calle);
	}
	
}
