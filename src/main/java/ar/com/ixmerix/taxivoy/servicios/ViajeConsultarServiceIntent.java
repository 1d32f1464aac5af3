/*
 * Runs one trip-state query against the server and broadcasts the raw reply. Each start intent
 * carries idViaje. onHandleIntent starts a traerDatos thread, which builds the request from the
 * configured server address and auth token, calls pideRegistros and hands the text to finalizar.
 * finalizar broadcasts it under NOTIFICATION, the action ViajeConsultar listens for, and stops the
 * service.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.utiles.Http;

public class ViajeConsultarServiceIntent extends IntentService {

	public  static final String NOTIFICATION = "ar.com.ixmerix.taxivoy.ViajeConsultarService";
	public  static final String RESULTADO = "ViajeConsultarServiceIntentResultado";
	public  static final String IDVIAJE = "idViaje";
	private long idViaje;

	public ViajeConsultarServiceIntent() {
		super(ViajeConsultarServiceIntent.class.getName());
	}
	
	public void finalizar(String resultado){
		Intent intent = new Intent(NOTIFICATION);
		intent.putExtra(RESULTADO,resultado);
		sendBroadcast(intent);
		
		stopSelf();
	}
	
	private String pideRegistros(String url, String variables){
		String registros="";
		try {
			
			Http http=new Http();
			registros= http.downloadString(url, variables, null);
            // A connection error is reported as a JSON reply with Status RED, which ViajeConsultar
            // counts. If an exception is thrown first, the empty string is returned instead.
            if (http.isErrorDeConexion()) {
            	registros="{\"Status\":\"RED\"}";
            }
			
		} catch (Exception e) {
			Start.log("ViajeConsultarServiceIntent.pideRegistros",e);
		}
		
		return registros;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extra=intent.getExtras();

		if (extra!=null) {
			// getLong yields 0 when the key is absent.
			idViaje=extra.getLong(IDVIAJE);
			traerDatos t = new traerDatos();
			t.start();
		}
	}	
	
	public class traerDatos extends Thread {
		 public synchronized void run() {
				Configuracion conf=StartApplication.getConfiguracion();
				// The endpoint path is appended to the configured server address.
				String url = conf.getString("ipServidor")+"/viajes.asmx/InformarEstadoViajeJ";
				String AuthToken=conf.getString("authtoken");

				String variables ="AuthToken="+AuthToken;
				variables +="&IdViaje="+idViaje;
				
				String datos = pideRegistros(url,variables);
				finalizar(datos);
		 }
	}	
}
