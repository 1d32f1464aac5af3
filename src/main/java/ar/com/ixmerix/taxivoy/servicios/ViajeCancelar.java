/*
 * Cancels a trip on the server. onHandleIntent stores the trip id from the IDVIAJE extra and
 * starts a traerDatos thread. That thread posts the cancellation with the auth token and reason
 * code 1, then finalizar broadcasts the reply under NOTIFICATION and stops the service. An intent
 * without extras starts no thread and sends no broadcast.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.utiles.Http;

public class ViajeCancelar extends IntentService {

	private long IdViaje;
	String imei;
	final public static String RESULTADO = "ViajeCancelarResultado";
	final public static String IDVIAJE = "idViaje";
	final public static String NOTIFICATION = "ar.com.ixmerix.taxivoy.ViajeCancelar";

	public ViajeCancelar() {
		super("ar.com.ixmerix.taxivoy.viajecancelar");
	}

	/**
	 * Runs on the traerDatos thread; the broadcast goes out even when resultado is null.
	 */
	public void finalizar(String resultado) {
		Intent intent = new Intent(NOTIFICATION);
		intent.setPackage(getPackageName());
		intent.putExtra(RESULTADO, resultado);
		this.sendBroadcast(intent);
		this.stopSelf();
	}

	/**
	 * Returns an empty string if the download throws, so finalizar still broadcasts.
	 */
	private String pideRegistros(String URLString, String variables) {
		String registros = "";
		try {
			Http http = new Http();
			registros = http.downloadString(URLString, variables, null);

		} catch (Exception e) {
			Start.log("ViajeCancelar.pideRegistros", e);
		}
		return registros;

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extra = intent.getExtras();
		if (extra != null) {
			imei = StartApplication.getConfiguracion().getString("IMEI");
			// A missing IDVIAJE key reads as 0.
			IdViaje = extra.getLong(IDVIAJE);
			traerDatos t = new traerDatos();
			t.start();
		}

	}

	public class traerDatos extends Thread {
		// the trip of this request: the next intent may change IdViaje before this thread reads it
		private final long idViaje = IdViaje;

		@Override
		public synchronized void run() {

			Configuracion conf = StartApplication.getConfiguracion();
			String URLString = conf.getString("ipServidor") + "/viajes.asmx//CancelarViajeAutoflotJ";
			String AuthToken = conf.getString("authtoken");
			String variables = "AuthToken=" + AuthToken + "&IdViaje=" + idViaje + "&CodMotivoCancelacion=1";
			String datos = pideRegistros(URLString, variables);
			finalizar(datos);

		}
	}

}
