/*
 * Bottom button bar fragment. onAttach takes the host activity as its
 * BarraAbajoBotonesClickListener, and onCreateView wires five buttons. History, favourites and
 * help go to the activity. Settings is handled here by replacing content_frame with a
 * ConfiguracionFragment on the back stack. Back goes to the activity. Every button except back
 * then calls quitarBarra, which removes this bar by its TAG.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import ar.com.ixmerix.taxivoy.R;

public class BarraAbajoFragment extends AbstractFragment {
	
	/**
	 * The bar must be added under this tag, because quitarBarra finds the fragment to remove by
	 * it.
	 */
	public static final String TAG ="BarraAbajoFragment";
	BarraAbajoBotonesClickListener botonesClickListener;
	
	/**
	 * cuando se ejecuta onAttach para poder volver a llamar a la activity en caso de que la activity cambie de configuración
	 */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// A host that does not implement the interface fails here with a ClassCastException
        	// that names the activity, instead of failing on the first click.
        	botonesClickListener= (BarraAbajoBotonesClickListener) activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BarraAbajoBotonesClickListener");
        }
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View view = inflater.inflate(R.layout.barra_abajo, container, false); 
	    
	    ImageButton btnHist = (ImageButton) view.findViewById(R.id.barraBotonHistorial);
	    btnHist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (botonesClickListener!=null){
            		botonesClickListener.onHistoricoClickListener();
            	}
            	//Sacar la barra despues de apretar el boton
            	quitarBarra();
            }
        });
	    
	    ImageButton btnConfig = (ImageButton) view.findViewById(R.id.barraBotonConfig);
	    btnConfig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

        		Fragment fragment = new ConfiguracionFragment();
        		String tag="Configuracion";
            	// getActivity() supplies the fragment manager, so this click only works while the
            	// fragment is attached to its activity.
            	FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            	ft.replace(R.id.content_frame, fragment, tag);
            	// The back-stack entry lets Back return from the settings screen to the content
            	// that was replaced.
            	ft.addToBackStack(null);
            	ft.commit();

            	//Sacar la barra despues de apretar el boton
            	quitarBarra();
            }
        });
	    
	    ImageButton btnFavoritos = (ImageButton) view.findViewById(R.id.barraBotonFavoritos);
	    btnFavoritos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	if (botonesClickListener!=null){
            		botonesClickListener.onFavoritosClickListener();
            	}
            	//Sacar la barra despues de apretar el boton
            	quitarBarra();
            }
        });

	    ImageButton btnHelp = (ImageButton) view.findViewById(R.id.barraBotonHelp);
	    btnHelp.setOnClickListener(new View.OnClickListener() {
           public void onClick(View view) {
           	botonesClickListener.onAyudaClickListener();
           	//Sacar la barra despues de apretar el boton
           	quitarBarra();
           }
       });

	    ImageButton btnExit = (ImageButton) view.findViewById(R.id.barraBotonBack);
	    btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	
            	//No se pone aca el quitarBarra();
            	botonesClickListener.onBackClickListener();
            }
        });
	    
	    return view;
	}
    /**
     * Looks the bar up by TAG rather than using this. If nothing was added under that tag, no
     * transaction is committed.
     */
    private void quitarBarra(){
    	//Sacar la barra despues de apretar cualquier boton
    	FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag(BarraAbajoFragment.TAG);
		if (frag != null) {
			ft.remove(frag);
			ft.commit();
		}
    }
    

}
