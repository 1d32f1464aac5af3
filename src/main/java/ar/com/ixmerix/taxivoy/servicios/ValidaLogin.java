/*
 * Validates a user name and password against the server's login endpoint. onHandleIntent sends the
 * credentials from the extras together with the license id stored in Configuracion. pideRegistros
 * performs the post, and onPostExecute broadcasts the reply under NOTIFICATION to receivers in
 * this package.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.app.IntentService;
import android.content.Intent;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.utiles.Http;

public class ValidaLogin extends IntentService {

	final public static String RESULTADO = "ValidaLogin.Resultado";
	final public static String USUARIO = "ValidaLogin.Usuario";
	final public static String CONTRASEÑA = "ValidaLogin.Contraseña";
	final public static String NOTIFICATION = "ar.com.ixmerix.taxivoy.servicios.ValidaLogin";

	public ValidaLogin() {
		super("ValidaLogin");
	}

	/**
	 * A null reply sends nothing; the empty string that pideRegistros returns after an exception
	 * is still broadcast.
	 */
	protected void onPostExecute(String result) {
		if (result != null) {
			Intent intent = new Intent(NOTIFICATION);
			intent.setPackage(getPackageName());
			intent.putExtra(ValidaLogin.RESULTADO, result);
			sendBroadcast(intent);
		}
	}

	private String pideRegistros(String URLString, String variables) {
		String registros = "";
		try {
			Http http = new Http();
			registros = http.downloadString(URLString, variables, null);
		} catch (Exception e) {
			Start.log("ValidarLogin.pideRegistros", e);
		}
		return registros;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Configuracion conf = StartApplication.getConfiguracion();

		// Both extras come from getExtras(), so the starting intent must carry them; an absent key
		// yields null.
		String usuario = intent.getExtras().getString(ValidaLogin.USUARIO);
		String contraseña = intent.getExtras().getString(ValidaLogin.CONTRASEÑA);
		String idLicencia = conf.getString("idLicencia");
		String URLString = conf.getString("ipServidor") + "/" + "usuarios.asmx/LoginJ";
		String variables = "Usuario=" + Http.codificar(usuario) + "&Password=" + Http.codificar(contraseña) + "&idLicencia=" + idLicencia;
		String datos = pideRegistros(URLString, variables);
		this.onPostExecute(datos);
	}
}
