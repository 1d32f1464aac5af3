/*
 * Settings screen that logs the user out, toggles the ConfiguracionGpsInicio and desarrollo flags,
 * and changes the password through the CambiarPassword service. The password change runs
 * asynchronously. The click handler shows a wait dialog and starts the service. The outcome comes
 * back as a broadcast, caught by the receiver that is registered in onCreate and unregistered in
 * onDestroy. A broadcast that arrives while the fragment isn't resumed is parked in
 * resultadoPendiente and handed to the receiver again from onResume.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.servicios.CambiarPassword;

import org.json.JSONObject;

public class ConfiguracionFragment extends AbstractFragment{
	public final static String TAG="Configuracion";
	private EditText txtContraseña;
	private EditText txtReContraseña;
	private WaitDialogFragment dialogWait=null;
	/**
	 * Counts taps on the version label. It is never reset, so the seventh tap toggles desarrollo
	 * and so does every tap after it.
	 */
	private int clicks=0;
	/**
	 * Holds only the most recent broadcast, because a later arrival overwrites it.
	 */
	private Intent resultadoPendiente=null;
	
	@Override
	public void onCreate(Bundle _bundle) {
		super.onCreate(_bundle);
		// The receiver listens for this action for as long as the fragment exists. The matching
		// unregister in onDestroy must run on the same activity.
		getActivity().registerReceiver(receiver, new IntentFilter("ar.com.ixmerix.taxivoy.servicios.CambiarPassword"));
	}
	@Override
	public void onResume() {
		super.onResume();
		// el resultado que llegó con la pantalla en segundo plano se atiende ahora
		if(resultadoPendiente!=null){
			Intent intent=resultadoPendiente;
			resultadoPendiente=null;
			receiver.onReceive(getActivity(), intent);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.configuracion, container, false);
		
		Button btnCerrarSesion=(Button)view.findViewById(R.id.configuracionBotonCerrarSesion);
		btnCerrarSesion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the stored password is what logs the user out. The screen is then
				// swapped to NoRegistro.
				StartApplication.getConfiguracion().setString("contraseña","");
				// popBackStack only queues the pop. It runs before the replace committed below,
				// since both go through the same fragment manager queue.
				getActivity().getSupportFragmentManager().popBackStack();
				
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		    	String tag="NoRegistro";
		    	Fragment fragment=new NoRegistro();
		    	ft.replace(R.id.content_frame, fragment, tag);
		    	ft.commit();
			}
		});
		
		CheckBox btnGps=(CheckBox)view.findViewById(R.id.configuracionGpsInicio);
		btnGps.setChecked(StartApplication.getConfiguracion().getBoolean("ConfiguracionGpsInicio"));
		btnGps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Configuracion conf=StartApplication.getConfiguracion();
				// Writes the box's new state on every click, so the stored value matches what is
				// shown.
				conf.setBoolean("ConfiguracionGpsInicio", ((CheckBox)v).isChecked());
			}
		});
		
		Button btnCambiarContra=(Button)view.findViewById(R.id.configuracionBotonCambiarContra);
		btnCambiarContra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only matching entries start the service. Two empty fields count as matching too.
				if(txtContraseña.getText().toString().equals(txtReContraseña.getText().toString())){
					dialogWait=new WaitDialogFragment();
					Bundle args = new Bundle();
					args.putString("MyDialogFragmentWaitText", "Espere... Cambiando Contraseña");
					dialogWait.setArguments(args);
					// Kept in dialogWait so the receiver can dismiss it when the result broadcast
					// arrives.
					dialogWait.show(getActivity().getSupportFragmentManager(),"dialogWaiting");
					Intent intent = new Intent(getActivity(), CambiarPassword.class);
					// The new password reaches the service as the CambiarPassword.Contraseña
					// extra.
					intent.putExtra("CambiarPassword.Contraseña",txtContraseña.getText().toString());
					getActivity().startService(intent);
				}else{
					showDialog("Las contraseñas no coinciden");
				}
			}
		});
		
		// These fields are looked up after the button listener that reads them is built. That
		// works because they are read only when the button is tapped.
		txtContraseña=(EditText)view.findViewById(R.id.configuracionContraseña);
		txtReContraseña=(EditText)view.findViewById(R.id.configuracionRepiteContraseña);
		
		TextView txtVersion=(TextView) view.findViewById(R.id.configuracionVersion);
		txtVersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicks++;
				if(clicks>=7){
					Configuracion conf=StartApplication.getConfiguracion();
					if(conf.getBoolean("desarrollo")){
						conf.setBoolean("desarrollo", false);
						Toast.makeText(getActivity(),"Ahora sos usuario normal",Toast.LENGTH_SHORT).show();
					}else{
						conf.setBoolean("desarrollo",true);
						Toast.makeText(getActivity(),"Ya sos todo un desarrollador",Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		
		try {
			// If the lookup fails, the error is only logged, the label keeps the layout's text,
			// and the tap counter still works.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			txtVersion.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Start.log("ConfiguracionFragment", e);
		}
		
		return view;
	}
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent _intent) {
			// A result that arrives while paused waits for onResume, since dismissing a
			// DialogFragment after the state is saved can throw.
			if(!isResumed()){
				resultadoPendiente=_intent;
				return;
			}
			Bundle bundle=_intent.getExtras();
			// The wait dialog is closed for every broadcast handled here, including one with no
			// result extra, which then shows nothing.
			if(dialogWait!=null&&isResumed())dialogWait.dismiss();
			if(bundle!=null&&bundle.containsKey("CambiarPassword.Resultado")){
				String result=bundle.getString("CambiarPassword.Resultado");
				try {
					JSONObject jo=new JSONObject(result);
					// Only a JSON object whose Status is exactly OK counts as success. Unparsable
					// text or a missing Status key throws into the catch, which gives the same
					// error message as any other status.
					if(jo.getString("Status").equals("OK")){
						showDialog("Contraseña cambiada con éxito, necesitará la nueva contraseña la próxima ves que inicie sesión");
					}else{
						showDialog("Ocurrió un error cambiando la contraseña, intente nuevamente");
					}
				} catch (Exception e) {
					Start.log("ConfiguracionFragment", e);
					showDialog("Ocurrió un error cambiando la contraseña, intente nuevamente");
				}
				
			}
		}
	};
}
