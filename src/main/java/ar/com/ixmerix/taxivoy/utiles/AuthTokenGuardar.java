/*
 * Parses a server response held as JSON text and, when its Status is "OK", stores the AuthToken,
 * the current time in milliseconds and any IdLicencia in the shared configuration; guardar returns
 * whether that happened.
 */
package ar.com.ixmerix.taxivoy.utiles;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTokenGuardar {
	private String resultado;
	
	public AuthTokenGuardar(String resultado) {
		this.resultado= resultado;
	}
	
	public boolean guardar() {
		boolean valido= false;
		try {
			// Responses of zero or one character give false without being parsed.
			if (resultado.length()>1) {
				JSONObject job = new JSONObject(resultado);
				if (job.has("Status")) {
					if (job.getString("Status").equals("OK")) {
						//recordar authToken y fecha de este auth token
						Configuracion conf= StartApplication.getConfiguracion();
						// A missing AuthToken throws JSONException here, before anything is
						// stored, so the call returns false.
						conf.setString("authtoken", job.getString("AuthToken"));
						conf.setLong("fechatoken", (new Date()).getTime());
						if(job.has("IdLicencia")){
							String idLicencia= job.getString("IdLicencia");
							conf.setString("idLicencia", idLicencia);
						}
						
						valido= true;
					}
				}
			}
		} catch (JSONException e) {
			Start.log("AuthTokenGuardar", e);
		}
		
		return valido;
	}
}
