/*
 * Shows the no_registrado layout with two buttons that swap the content frame to a Login or a
 * Registro fragment. Each swap is pushed on the back stack under this screen's tag, so Back
 * returns here.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ar.com.ixmerix.taxivoy.R;

public class NoRegistro extends AbstractFragment{

	public static final String TAG="NoRegistro";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
      View view = inflater.inflate(R.layout.no_registrado, container,false);
      return view;
	}
	
	 @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        // The buttons are looked up here because getView returns the inflated layout only
	        // after onCreateView.
	        Button btnOk=(Button) getView().findViewById(R.id.botoniIngresar);
	        btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

					FragmentTransaction ft=fragmentManager.beginTransaction();

					String tag = "Login";
					Fragment fragment = new Login();

					// replace takes out whatever is in content_frame; the tag lets the new
					// fragment be found with findFragmentByTag.
					ft.replace(R.id.content_frame, fragment,tag);
					// Naming the entry with NoRegistro.TAG lets popBackStack target this
					// transition by name.
					ft.addToBackStack(NoRegistro.TAG);
					ft.commit();
					
				}
			});
	        
	        Button btnRegistro=(Button) getView().findViewById(R.id.botonRegistrar);
	        btnRegistro.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

					FragmentTransaction ft=fragmentManager.beginTransaction();

					String tag = "Registro";
					Fragment fragment = new Registro();

					ft.replace(R.id.content_frame, fragment,tag);
					// Same back stack handling as the Login button, so Back from Registro also
					// returns here.
					ft.addToBackStack(NoRegistro.TAG);
					ft.commit();
					
				}
			});
	        
	    }

}
