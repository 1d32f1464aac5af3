/*
 * Registers the device for a user. The form, or the credentials stored in Configuracion when the
 * VALIDAR_LOGIN argument is true, is sent to the RegistrarDispositivo service while a waiting
 * dialog is shown. A broadcast carrying the reply reaches finalizar, which parses it as JSON. If
 * the fragment is not resumed, the reply waits in resultadoPendiente until onResume. On Status OK
 * with a saved token, the form's user and password are stored and MapaFragment replaces this
 * screen; otherwise a message matching the status code is shown.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.servicios.RegistrarDispositivo;
import ar.com.ixmerix.taxivoy.utiles.AuthTokenGuardar;

import org.json.JSONObject;

public class Registro extends AbstractFragment
{
	public final static String	TAG	= "Registro";
	
	/**
	 * Argument key. When it is true, onCreateView retries registration right away with the stored
	 * credentials, without waiting for a button press.
	 */
	public final static String	VALIDAR_LOGIN	= "Registro.ValidarLogin";
	
	private WaitDialogFragment	dialogWait	= null;
	
	/**
	 * Holds a reply that arrived while the fragment was not resumed. A newer reply overwrites it,
	 * so only the latest one is handled.
	 */
	private String				resultadoPendiente	= null;
	
	/**
	 * Broadcasts with no extras or without the RegistrarDispositivo.Resultado key are ignored. The
	 * string is passed to finalizar unchanged.
	 */
	private BroadcastReceiver	receiver		= new BroadcastReceiver()
												{
													@Override
													public void onReceive(Context context, Intent intent)
													{
														Bundle bundle = intent.getExtras();
														
														if (bundle != null)
															if (bundle.containsKey("RegistrarDispositivo.Resultado"))
															{
																String result = bundle.getString("RegistrarDispositivo.Resultado");
																finalizar(result);
															}
													}
												};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered in onCreate rather than onResume, so a reply that comes while the screen is
		// paused is still received and deferred by finalizar.
		getActivity().registerReceiver(receiver, new IntentFilter("ar.com.ixmerix.taxivoy.servicios.RegistrarDispositivo"));
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// el resultado que llegó con la pantalla en segundo plano se atiende ahora
		if (resultadoPendiente != null)
		{
			String result = resultadoPendiente;
			// Cleared before calling finalizar so the same reply is not handled again on the next
			// resume.
			resultadoPendiente = null;
			finalizar(result);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Must stay paired with the registration in onCreate, because Android throws
		// IllegalArgumentException when it unregisters a receiver that is not registered.
		getActivity().unregisterReceiver(receiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.registro, container, false);
		
		// BOTON LOGIN
		Button btnOk = (Button) view.findViewById(R.id.registroBotonLogin);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String usuario = ((TextView) view.findViewById(R.id.registroUsuario)).getText().toString();
				String password = ((TextView) view.findViewById(R.id.registroContraseña)).getText().toString();
				String repassword = ((TextView) view.findViewById(R.id.registroRepiteContraseña)).getText().toString();
				String nombre = ((TextView) view.findViewById(R.id.registroNombre)).getText().toString();
				String telefono = ((TextView) view.findViewById(R.id.registroTelefono)).getText().toString();
				
				// Equality is the only check. All-blank fields pass, since "" equals "", and are
				// sent as empty strings.
				if (password.equals(repassword))
					registrarUsuario(usuario, password, nombre, telefono);
				else
					Toast.makeText(Registro.this.getView().getContext(), "Las contraseñas no coinciden", Toast.LENGTH_LONG).show();
			}
		});
		
		// Start pone la marca en los argumentos del fragmento
		Bundle argumentos = getArguments();
		if (argumentos != null)
			if (argumentos.containsKey(VALIDAR_LOGIN))
				{
					// vuelve a intentar el registro con los datos que quedaron guardados
					boolean validar = argumentos.getBoolean(VALIDAR_LOGIN);
					
					if (validar)
					{
						// Reads the same "usuario" and "contraseña" keys that finalizar writes
						// after a successful registration.
						Configuracion conf = new Configuracion(view.getContext());
						
						String usuario = conf.getString("usuario");
						String password = conf.getString("contraseña");
						String nombre = conf.getString("nombre");
						String telefono = conf.getString("telefono");
						// finalizar guarda lo que dice el formulario
						((TextView) view.findViewById(R.id.registroUsuario)).setText(usuario);
						((TextView) view.findViewById(R.id.registroContraseña)).setText(password);
						registrarUsuario(usuario, password, nombre, telefono);
					}
				}
		
		return view;
	}
	
	private void registrarUsuario(String usuario, String password, String nombre, String telefono)
	{
		// ---------- llamo el dialogo de espera ---------------
		dialogWait = new WaitDialogFragment();
		Bundle b = new Bundle();
		b.putString("MyDialogFragmentWaitText", "Espere... Registrando Dispositivo");
		dialogWait.setArguments(b);
		dialogWait.show(getActivity().getSupportFragmentManager(), "dialogWaiting");
		
		Intent intent = new Intent(getActivity(), RegistrarDispositivo.class);
		intent.putExtra("RegistrarDispositivo.Usuario", usuario);
		intent.putExtra("RegistrarDispositivo.Contraseña", password);
		intent.putExtra("RegistrarDispositivo.Nombre", nombre);
		intent.putExtra("RegistrarDispositivo.Telefono", telefono);
		// Each value travels as an extra whose key starts with "RegistrarDispositivo.". The reply
		// comes back only through the receiver, never as a return value.
		getActivity().startService(intent);
	}
	
	/**
	 * Finaliza el registro del usuario y guarda el AuthToken recibido.
	 */
	private void finalizar(String result)
	{
		// en segundo plano no se puede cambiar de pantalla: se termina al volver (onResume)
		if (!isResumed())
		{
			// For example, a reply that arrives while the app is in the background is kept here,
			// and onResume calls this method again.
			resultadoPendiente = result;
			return;
		}
		
		// cierro el dialogo de espera
		if (dialogWait != null)
			if (isResumed())
				dialogWait.dismiss();
		
		// Trimmed so surrounding whitespace doesn't upset the JSON parse. The same trimmed text
		// goes to AuthTokenGuardar.
		String resultado = result.trim();
		
		try
		{
			JSONObject job = new JSONObject(resultado);
			
			// Status must be exactly "OK". A missing Status falls into the error branch and gets
			// the generic message.
			if (job.has("Status") && job.getString("Status").equals("OK"))
			{
				// si solicitó el registro obtenemos el "authToken"
				AuthTokenGuardar authToken = new AuthTokenGuardar(resultado);
				// When guardar returns false, the user stays on this screen and sees the generic
				// error.
				if (authToken.guardar())
				{
					// si se guardó el registro con éxito
					
					Configuracion conf = StartApplication.getConfiguracion();
					
					// Read from the form, not from registrarUsuario's arguments. Nombre and
					// telefono are not saved here.
					String usuario = ((TextView) getView().findViewById(R.id.registroUsuario)).getText().toString();
					String password = ((TextView) getView().findViewById(R.id.registroContraseña)).getText().toString();
					
					conf.setString("contraseña", password);
					conf.setString("usuario", usuario);
					
					//	Si el registro es exitoso lo paso al MapaFragment.
					Fragment fragment = new MapaFragment();
					String tag = "MapaFragment";
					
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.content_frame, fragment,tag);
					// Because the transaction goes on the back stack, Back returns to this
					// registration screen.
					ft.addToBackStack(null);
					ft.commit();
					
				}
				else
					showDialog("Ocurrio un error registrando el usuario");
			}
			else
			{
				Start.log("error=" + resultado);
				
				// Any status other than E2, E1 or E5 gets the generic message.
				if (job.has("Status") && job.getString("Status").equals("E2"))
					showDialog("El usuario ya existe pero la contraseña es incorrecta");
				else if (job.has("Status") && job.getString("Status").equals("E1"))
					showDialog("La dirección de correo no tiene un formato válido");
				else if (job.has("Status") && job.getString("Status").equals("E5"))
					showDialog(" La licencia de la empresa indicada no es válida para operar en la plataforma mobile.");
				else
					showDialog("Ocurrio un error registrando el usuario");
			}
		}
		catch (Exception e)
		{
			// Catches any failure while parsing or saving, such as a reply that is not JSON. The
			// waiting dialog has already been dismissed by this point.
			Start.log(TAG, e);
			showDialog("Ocurrio un error registrando el usuario");
		}
	}
}
