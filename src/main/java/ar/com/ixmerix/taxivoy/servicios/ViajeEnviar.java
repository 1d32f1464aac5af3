/*
 * Sends a new trip request to the server and broadcasts the server's reply. onHandleIntent copies
 * the address, position, passenger and payment extras into fields, then starts a traerDatos
 * thread. That thread joins the fields with the auth token into one name=value string separated by
 * &, calls pideRegistros and passes the text to finalizar. finalizar broadcasts it under
 * NOTIFICATION with key RESULTADO and stops the service. A connection error is not turned into a
 * RED reply here, and an exception yields an empty string.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.utiles.Http;

public class ViajeEnviar extends IntentService {
	/**
	 * Action and extra key of the result broadcast that callers listen for.
	 */
	public  static final String NOTIFICATION = "ar.com.ixmerix.taxivoy.ViajeEnviar";
	public  static final String RESULTADO = "ViajeEnviarResultado";
	
	/**
	 * Extra keys callers use to pass the trip data; each one fills one of the fields below.
	 */
	public static final String NOMBRECALLE="NombreCalle";
	public static final String NROPUERTA="NroPuerta";
	public static final String LATITUD="Latitud";
	public static final String LONGITUD="Longitud";
	public static final String UBICACION="Ubicacion";
	public static final String CIUDAD="Ciudad";
	public static final String PROVINCIA="Provincia";
	public static final String PAIS="Pais";
	public static final String PASAJERO="Pasajero";
	public static final String COMENTARIO="Comentario";
	public static final String IDTIPOSERVICIO="IdTipoServicio";
	public static final String FORMPAGO="FormadePago";
	public static final String FECHAHORA="FechaHoraRequerida";

	/**
	 * Filled by onHandleIntent and read by the traerDatos thread, which is started only after all
	 * of them are set.
	 */
	private String NombreCalle;
	private int NroPuerta;
	private String Latitud;
	private String Longitud;
	private String Ubicacion;
	private String Ciudad;
	private String Provincia;
	private String Pais;
	private String Pasajero;
	private String Comentario;
	private String IdTipoServicio;
	private String FormPago;
	private String FechaHoraRequerida;
	
	String imei;
	
	public ViajeEnviar() {
		super("ar.com.ixmerix.taxivoy.viajeenviar");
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
			
		} catch (Exception e) {
			Start.log("ViajeEnviar.pideRegistros",e);
		}
		
		return registros;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extra=intent.getExtras();

		if (extra!=null) {
			imei = StartApplication.getConfiguracion().getString("IMEI");
			NombreCalle = extra.getString(NOMBRECALLE);
			// getInt yields 0 when the door number is absent.
			NroPuerta = extra.getInt(NROPUERTA);
			Latitud = extra.getString(LATITUD);
			Longitud = extra.getString(LONGITUD);
			Ubicacion = extra.getString(UBICACION);
			Ciudad = extra.getString(CIUDAD);
			Provincia = extra.getString(PROVINCIA);
			Pais = extra.getString(PAIS);
			Pasajero = extra.getString(PASAJERO);
			Comentario = extra.getString(COMENTARIO);
			IdTipoServicio = extra.getString(IDTIPOSERVICIO);
			FormPago = extra.getString(FORMPAGO);
			// A missing date becomes an empty string, so the parameter is sent empty rather than
			// as the text null that string concatenation would produce.
			if (extra.getString(FECHAHORA)==null)
				FechaHoraRequerida = "";
			else
				FechaHoraRequerida = extra.getString(FECHAHORA);

			traerDatos t = new traerDatos();
			t.start();
		}
	}	
	
	public class traerDatos extends Thread {
		 /**
		  * Reads the fields that onHandleIntent set before it started this thread.
		  */
		 public synchronized void run() {
				Configuracion conf=StartApplication.getConfiguracion();
				String url = conf.getString("ipServidor")+"/viajes.asmx/GrabarViajeAutoflotJ";
				String AuthToken=conf.getString("authtoken");

				// The auth token comes first, then the trip fields in the order below.
				String variables ="AuthToken="+AuthToken;
				
		        variables+="&NombreCalle="+ NombreCalle;
		        variables+="&NroPuerta="+ NroPuerta;
		        variables+="&Latitud="+ Latitud;
		        variables+="&Longitud="+ Longitud;		        
		        variables+="&Ubicacion="+ Ubicacion;
		        variables+="&Ciudad="+ Ciudad;
		        variables+="&Provincia="+ Provincia;		        
		        variables+="&Pais="+ Pais;
		        variables+="&Pasajero="+ Pasajero;
		        variables+="&Comentario="+ Comentario;
		        variables+="&IdTipoServicio="+ IdTipoServicio;
		        variables+="&FormaPago="+ FormPago;		        
		        variables+="&FechaHoraRequerida="+ FechaHoraRequerida;	
		        // NroTarjetaPago is always sent as 0.
		        variables+="&NroTarjetaPago="+ 0;	
				
				// The reply text, or the empty string if the request throws, is broadcast as it
				// stands.
				String datos = pideRegistros(url,variables);
				finalizar(datos);
		 }
	}	
}
