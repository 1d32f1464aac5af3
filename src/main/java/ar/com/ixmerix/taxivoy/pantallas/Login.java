/*
 * Login screen that reads a user and password, shows a wait dialog and starts one of three
 * background services: login validation, device registration or password recovery. Each service
 * answers with a broadcast handled by the single receiver, which is registered in onCreate for
 * three actions and unregistered in onDestroy. The receiver picks its branch by which result key
 * the extras hold. On success it stores the credentials in Configuracion, pops this screen off the
 * back stack and calls the host's LoginListener. A result that arrives while the screen is not
 * resumed is kept and handled again in onResume.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.servicios.RecuperarContrasena;
import ar.com.ixmerix.taxivoy.servicios.RegistrarDispositivo;
import ar.com.ixmerix.taxivoy.servicios.ValidaLogin;
import ar.com.ixmerix.taxivoy.utiles.AuthTokenGuardar;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AbstractFragment {
	
	public static final String TAG = "Login";
	/**
	 * Host activity, cast in onAttach; told through onLoginDone once a login or registration
	 * succeeds.
	 */
	private LoginListener loginListener;			
	/**
	 * Latest wait dialog; each new request replaces it, and the receiver dismisses it when it
	 * handles a result.
	 */
	private WaitDialogFragment dialogWait = null;
	/**
	 * Holds only one deferred broadcast; a second one arriving before onResume overwrites the
	 * first.
	 */
	private Intent resultadoPendiente = null;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time if the host does not implement LoginListener, instead of
			// failing later when onLoginDone is called.
			loginListener = (LoginListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement LoginListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.login, container, false);
		Button btnOk = (Button)view.findViewById(R.id.loginBotonIngresar);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String usuario = ((TextView)view.findViewById(R.id.loginUsuario)).getText().toString();
				String password = ((TextView)view.findViewById(R.id.loginContraseña)).getText().toString();
				validarLogin(usuario, password);
			}

		});
		
		Button btnRecuperar = (Button)view.findViewById(R.id.loginBotonRecuperar);
		btnRecuperar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recuperarContraseña();				
			}
		});
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One receiver serves all three actions, so onReceive must tell results apart by their
		// extras keys.
		registrarReceptor(new IntentFilter("ar.com.ixmerix.taxivoy.servicios.ValidaLogin"));
		registrarReceptor(new IntentFilter("ar.com.ixmerix.taxivoy.servicios.RegistrarDispositivo"));
		registrarReceptor(new IntentFilter("ar.com.ixmerix.taxivoy.servicios.RecuperarContraseña"));
	}
	
	private void registrarReceptor(IntentFilter filter) {
		// From Android 13 on, the receiver is registered as not exported, so other apps cannot
		// deliver broadcasts to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// el resultado que llegó con la pantalla en segundo plano se atiende ahora
		if (resultadoPendiente != null) {
			Intent intent = resultadoPendiente;
			// Cleared before replaying, so the same intent is not handled again on a later resume.
			resultadoPendiente = null;
			receiver.onReceive(getActivity(), intent);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A single unregister covers all three filters because they share one receiver.
		getActivity().unregisterReceiver(receiver);
	}
	
	private void validarLogin(String usuario, String password){
		
		dialogWait = new WaitDialogFragment();
		Bundle b = new Bundle();
		b.putString("MyDialogFragmentWaitText", "Espere... Validando Usuario");
		dialogWait.setArguments(b);
		dialogWait.show(getActivity().getSupportFragmentManager(), "dialogWaiting");

        //obtengo configuración
        Configuracion conf = StartApplication.getConfiguracion();
        if (conf.getString("idLicencia").length() > 0 && conf.getString("usuario").length() > 0 && conf.getString("usuario").equals(usuario)) {
        	//Es el mismo usuario, validar con el servicio
	    	Intent intent = new Intent(this.getActivity(), ValidaLogin.class);
	    	intent.putExtra("ValidaLogin.Usuario", usuario);
	    	intent.putExtra("ValidaLogin.Contraseña", password);
	    	getActivity().startService(intent);
        }else{
        	//Registrar Dispositivo, porque son datos distintos.
	    	Intent intent = new Intent(this.getActivity(), RegistrarDispositivo.class);
	    	intent.putExtra("RegistrarDispositivo.Usuario", usuario);
	    	intent.putExtra("RegistrarDispositivo.Contraseña", password);
	    	// Registration from this screen always sends an empty name and the phone "0".
	    	intent.putExtra("RegistrarDispositivo.Nombre", "");
	    	intent.putExtra("RegistrarDispositivo.Telefono", "0");
	    	getActivity().startService(intent);
        }
	}
	
	private void recuperarContraseña(){
		String usuario = ((TextView)getView().findViewById(R.id.loginUsuario)).getText().toString();
		// "abcd" passes and starts the service; "abc" only shows the message and starts nothing.
		if(usuario.length() > 3){//poniendo la menor cantidad de letras posibles para un email.
			dialogWait = new WaitDialogFragment();
			Bundle b = new Bundle();
			b.putString("MyDialogFragmentWaitText", "Espere... Enviando datos al servidor");
			dialogWait.setArguments(b);
			dialogWait.show(getActivity().getSupportFragmentManager(), "dialogWaiting");
			
			Intent intent = new Intent(this.getActivity(), RecuperarContrasena.class);
			intent.putExtra("RecuperarContraseña.USUARIO", usuario);
			getActivity().startService(intent);
		}else
			showDialog("Por favor ingrese un email válido");
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // en segundo plano no se puede cambiar de pantalla: se atiende al volver (onResume)
	        if (!isResumed()) {
	        	resultadoPendiente = intent;
	        	return;
	        }
	        Bundle extras = intent.getExtras();
	        
	    	// The wait dialog is closed before any branch runs, even when no known result key is
	    	// present.
	    	if(dialogWait!=null){
	        	if(isResumed()) dialogWait.dismiss();
	        }
	    	
	        if (extras != null && extras.containsKey("ValidaLogin.Resultado")) {
	        	String resultado = extras.getString("ValidaLogin.Resultado");
	        	AuthTokenGuardar authToken = new AuthTokenGuardar(resultado);
	        	// The result counts as successful only when AuthTokenGuardar.guardar() returns
	        	// true.
	        	if(authToken.guardar()){
                    // Credentials are read from the fields when the result arrives, not from what
                    // was sent to the service.
                    String usuario = ((TextView)getView().findViewById(R.id.loginUsuario)).getText().toString();
                    String password = ((TextView)getView().findViewById(R.id.loginContraseña)).getText().toString();
                    Configuracion conf = StartApplication.getConfiguracion();
                    conf.setString("usuario", usuario);
                    conf.setString("contraseña", password);
	        		// The screen is popped before the listener runs, so the host's reaction starts
	        		// with Login already off the stack.
	        		getActivity().getSupportFragmentManager().popBackStack();
		        	loginListener.onLoginDone();
	        	}else{		        		
	        		 // A null result or one of at most one character, such as "" or "x", is
	        		 // reported as a connection error; anything longer is reported as wrong
	        		 // credentials.
	        		 if (resultado != null && resultado.length() > 1)
	        			 showDialog("Usuario o Contraseña Incorrectos");
	        		 else showDialog("Error en la conexión, intente nuevamente");
	        	}
	        }else if (extras != null && extras.containsKey("RecuperarContraseña.Resultado")) {
	        	String resultado = extras.getString("RecuperarContraseña.Resultado");
	        	
	        	try {
					// Expects a JSON object with a "Status" field; a missing field or invalid text
					// throws JSONException, which is logged and shown as a generic error.
					JSONObject jsonObj = new JSONObject(resultado);
					if(jsonObj.getString("Status").equals("OK")){
						showDialog("La contraseña fue enviada a su mail");
					}else{					
						showDialog("Ocurrió un error, intentelo nuevamente");
					}
	        	} catch (JSONException e) {
					Start.log("Login.OnReceive", e);
					showDialog("Ocurrió un error, intentelo nuevamente");
				}
	        }else if (extras != null && extras.containsKey("RegistrarDispositivo.Resultado")) {
	        	String resultado = extras.getString("RegistrarDispositivo.Resultado");
	        	AuthTokenGuardar authToken = new AuthTokenGuardar(resultado);	        	
	        	if(authToken.guardar()){	        		
	        		TextView txtUsuario = (TextView)getView().findViewById(R.id.loginUsuario);
	        		// If the user field is not found, nothing is stored and the listener is not
	        		// called.
	        		if(txtUsuario !=null){	        			
	        			String usuario = txtUsuario.getText().toString();
	        			String password = ((TextView)getView().findViewById(R.id.loginContraseña)).getText().toString();
	        			Configuracion conf = StartApplication.getConfiguracion();
	        			conf.setString("usuario", usuario);
	        			conf.setString("contraseña", password);
	        			getActivity().getSupportFragmentManager().popBackStack();
	        			loginListener.onLoginDone();
	        		}
	        	}else {
	        		 // Here any non-empty result is reported as wrong credentials; only null or ""
	        		 // counts as a connection error.
	        		 if (resultado != null && resultado.length() > 0)
	        			 showDialog("Usuario o Contraseña Incorrectos");
	        		 else showDialog("Error de conexión, intente nuevamente");
	        	}	        	
	        }
	    }
	};		
}
