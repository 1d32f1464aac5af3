/*
 * Registers a new user account together with this device on the server. onHandleIntent takes the
 * user, password, name and contact phone from the intent extras. It adds the application id, SIM
 * phone number, IMEI and the device maker, model and Android release from Build. pideRegistros
 * posts them all, and onPostExecute broadcasts the answer under NOTIFICATION.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.utiles.Http;

public class RegistrarDispositivo extends IntentService {

	public static final String RESULTADO = "RegistrarDispositivo.Resultado";
	public static final String USUARIO = "RegistrarDispositivo.Usuario";
	public static final String CONTRASEÑA = "RegistrarDispositivo.Contraseña";
	public static final String NOMBRE = "RegistrarDispositivo.Nombre";
	public static final String TELEFONO = "RegistrarDispositivo.Telefono";
	public final static String NOTIFICATION = "ar.com.ixmerix.taxivoy.servicios.RegistrarDispositivo";

	public RegistrarDispositivo() {
		super("RegistrarDispositivo");

	}

	/**
	 * Broadcasts on every call, including a null result, so receivers must handle a missing
	 * RESULTADO value.
	 */
	protected void onPostExecute(String result) {

		Intent intent = new Intent(NOTIFICATION);
		intent.setPackage(getPackageName());
		intent.putExtra(RESULTADO, result);
		sendBroadcast(intent);
	}

	private String pideRegistros(String URLString, String variables) {
		String registros = "";
		try {
			Http http = new Http();

			// Este try cath salta si no se puede conectar o si el servidor no
			// trajo los datos.
			registros = http.downloadString(URLString, variables, null);

		} catch (Exception e) {
			Start.log("RegistrarDispositivo.pideRegistros", e);
		}
		// Logs the reply, which is the empty string when the download threw.
		Start.log("registros=" + registros);
		return registros;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Configuracion conf = StartApplication.getConfiguracion();

		// All four extras come from getExtras(), which must be non-null; a missing key yields a
		// null string.
		String usuario = intent.getExtras().getString(USUARIO);
		String contraseña = intent.getExtras().getString(CONTRASEÑA);
		String nombre = intent.getExtras().getString(NOMBRE);
		String telefono = intent.getExtras().getString(TELEFONO);
		String imei = conf.getString("IMEI");

		String URLString = conf.getString("ipServidor") + "/usuarios.asmx/RegistrarUsuarioJ";

		String idAplicacion = String.valueOf(conf.getInt("idAplicacion"));

		// ModeloDispositivo joins maker and model with a slash before encoding, so maker X and
		// model Y give X/Y.
		String variables = "IdAplicacion=" + idAplicacion + "&Usuario=" + Http.codificar(usuario) + "&Password=" + Http.codificar(contraseña) +
				"&Nombre=" + Http.codificar(nombre) + "&NroTelefonoContacto=" + Http.codificar(telefono) + "&NroTelefonoDispositivo=" +
				conf.getString("telefonoSim") + "&UUID=" + imei + "&plataforma=Android" + "&ModeloDispositivo=" + Http.codificar(Build.MANUFACTURER + "/" + Build.MODEL) +
				"&VersionPlataforma=" + Build.VERSION.RELEASE;

		String datos = pideRegistros(URLString, variables);
		this.onPostExecute(datos);

	}

}
