/*
 * Changes the stored user's password on the server from a background IntentService. onHandleIntent
 * combines the new password from the intent extra with the user name, current password, auth token
 * and server address held in Configuracion, posts them through pideRegistros, and onPostExecute
 * broadcasts the reply under NOTIFICATION to receivers in this package.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.app.IntentService;
import android.content.Intent;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.utiles.Http;

public class CambiarPassword extends IntentService {

	final public static String RESULTADO = "CambiarPassword.Resultado";
	final public static String CONTRASEÑA = "CambiarPassword.Contraseña";
	final public static String NOTIFICATION = "ar.com.ixmerix.taxivoy.servicios.CambiarPassword";

	public CambiarPassword() {
		super("CambiarPassword");
	}

	/**
	 * A null reply sends no broadcast; otherwise receivers get the raw server text under
	 * RESULTADO.
	 */
	protected void onPostExecute(String result) {

		if (result != null) {
			Intent intent = new Intent(NOTIFICATION);
			intent.setPackage(getPackageName());
			intent.putExtra(CambiarPassword.RESULTADO, result);
			sendBroadcast(intent);
		}
	}

	/**
	 * Returns an empty string when the download throws, and since that is not null, onPostExecute
	 * still broadcasts it.
	 */
	private String pideRegistros(String URLString, String variables) {
		String registros = "";
		try {
			Http http = new Http();
			registros = http.downloadString(URLString, variables, null);
		} catch (Exception e) {
			Start.log("CambiarPassword.pideRegistros", e);
		}
		return registros;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Configuracion conf = StartApplication.getConfiguracion();
		// getExtras() must be non-null here, so the starting intent has to carry CONTRASEÑA.
		String contraseña = intent.getExtras().getString(CambiarPassword.CONTRASEÑA);
		String usuario = conf.getString("usuario");
		String contraseñaA = conf.getString("contraseña");
		String token = conf.getString("authtoken");
		
		String URLString = conf.getString("ipServidor") + "/usuarios.asmx/CambiarPasswordJ";

		String variables = "Usuario=" + Http.codificar(usuario) + "&PasswordActual=" + Http.codificar(contraseñaA) + "&PasswordNueva=" + Http.codificar(contraseña)
				+ "&AuthToken=" + token;

		String datos = pideRegistros(URLString, variables);
		this.onPostExecute(datos);

	}

}
