/*
 * Checks a street name and door number against the server's address service. onHandleIntent reads
 * CALLE and ALTURA from the extras and sends them with the auth token and fixed city, province and
 * country values. onPostExecute broadcasts the reply under NOTIFICATION within this package. How a
 * connection error shows up depends on whether the app is in the foreground, as decided in
 * pideRegistros.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.app.IntentService;
import android.content.Intent;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.utiles.Http;

public class ValidaDireccion extends IntentService {

	public static final String RESULTADO = "ValidaDireccion.Resultado";
	public static final String CALLE = "ValidaDireccion.Calle";
	public static final String ALTURA = "ValidaDireccion.Altura";
	public static final String NOTIFICATION = "ar.com.ixmerix.taxivoy.servicios.ValidaDireccion";

	public ValidaDireccion() {
		super("ValidaDireccion");
	}

	protected void onPostExecute(String result) {

		if (result != null) {
			Intent intent = new Intent(NOTIFICATION);
			intent.setPackage(getPackageName());
			intent.putExtra(ValidaDireccion.RESULTADO, result);
			sendBroadcast(intent);
		}
	}

	private String pideRegistros(String URLString, String variables) {
		String registros = "";
		try {
			Http http = new Http();
			registros = http.downloadString(URLString, variables, null);

			// In the foreground the reply becomes a Status RED JSON for the screen to report. In
			// the background a system notification is shown instead, and the downloaded result is
			// left as it is.
			if (http.isErrorDeConexion()) {
				if (Start.isForeground()) {
					registros = "{\"Status\":\"RED\"}";
				} else { // No tiene la app en primer plano, disparo la
							// notificacion.
					NotificationError notificationError = new NotificationError(this);
					notificationError.showNotification();
				}
			}

		} catch (Exception e) {
			Start.log("ValidarDireccion.pideRegistros", e);
		}
		return registros;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Configuracion conf = StartApplication.getConfiguracion();

		String calle = intent.getExtras().getString(ValidaDireccion.CALLE);
		// A missing ALTURA extra reads as 0.
		int altura = intent.getExtras().getInt(ValidaDireccion.ALTURA);

		String URLString = conf.getString("ipServidor") + "/domicilios.asmx/ValidarDomicilioJ";

		String AuthToken = conf.getString("authtoken");

		String variables = "AuthToken=" + AuthToken + "&NombreCalle=" + calle + "&NroPuerta=" + altura
				+ "&Ciudad=rosario&Provincia=santa fe&Pais=argentina&latitud=0&longitud=0";

		String datos = pideRegistros(URLString, variables);
		this.onPostExecute(datos);
	}

}
