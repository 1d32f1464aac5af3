/*
 * Asks the server to recover the password of the user named in the USUARIO extra. onHandleIntent
 * does nothing when the intent has no extras; otherwise it posts the user name to the recovery
 * endpoint through pideRegistros, and onPostExecute broadcasts the reply under NOTIFICATION within
 * this package.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.utiles.Http;

public class RecuperarContrasena extends IntentService {

	public static final String RESULTADO = "RecuperarContraseña.Resultado";
	public static final String USUARIO = "RecuperarContraseña.USUARIO";
	public static final String NOTIFICATION = "ar.com.ixmerix.taxivoy.servicios.RecuperarContraseña";
	private final String TAG = "servicios.RecuperarContraseña";

	public RecuperarContrasena() {
		super("RecuperarContraseña");
	}

	protected void onPostExecute(String result) {
		if (result != null) {
			Intent intent = new Intent(NOTIFICATION);
			intent.setPackage(getPackageName());
			intent.putExtra(RESULTADO, result);
			sendBroadcast(intent);
		}
	}

	/**
	 * If the download throws, the empty string is returned and is still broadcast.
	 */
	private String pideRegistros(String URLString, String variables) {
		String registros = "";
		try {
			Http http = new Http();
			registros = http.downloadString(URLString, variables, null);
			// On a connection error the reply is replaced by a fixed JSON with Status RED, so
			// receivers can tell a network failure from a server answer.
			if (http.isErrorDeConexion()) {
				registros = "{\"Status\":\"RED\"}";
			}
		} catch (Exception e) {
			Start.log("RecuperarContraseña.pideRegistros", e);
		}
		return registros;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Configuracion conf = StartApplication.getConfiguracion();
		Bundle bundle = intent.getExtras();
		Start.log(this.TAG + ".onHandleIntent");
		if (bundle != null) {
			String URLString = conf.getString("ipServidor") + "/usuarios.asmx/RecuperarPasswordJ";
			String variables = "Usuario=" + Http.codificar(bundle.getString(RecuperarContrasena.USUARIO));
			String datos = pideRegistros(URLString, variables);
			onPostExecute(datos);
		}

	}

}
