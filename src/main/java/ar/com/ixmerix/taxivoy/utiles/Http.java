/*
 * Sends a form body by POST to a URL and returns the response body decoded as UTF-8, reporting
 * progress to an optional listener while reading. Each request appends the stored IMEI value as
 * the UUID parameter. Any exception sets errorDeConexion, which nothing resets afterwards, and
 * yields an empty string. A status other than 200 or 201 also yields an empty string but leaves
 * the flag unset.
 */
package ar.com.ixmerix.taxivoy.utiles;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class Http {
	
	private boolean errorDeConexion= false;

	public String downloadString(String strUrl, String variables, HttpProgressListener progreso) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection httppost= null;
		Start.log("http:url=" + strUrl);
		try {
			int responseCode = -1;
			URL url = new URL(strUrl);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(20000);//20 sec to connect
			httppost = (HttpURLConnection) connection;

			httppost.setDoInput(true);
			httppost.setDoOutput(true);
			httppost.setRequestMethod("POST");
			
			final Configuracion conf= StartApplication.getConfiguracion();
			// variables must already be "key=value" pairs joined by '&', with values passed
			// through codificar; the IMEI is appended without encoding.
			final String toSend= variables + "&UUID=" + conf.getString("IMEI");
			 

			os = httppost.getOutputStream();
			// getBytes uses the platform default charset.
			os.write(toSend.getBytes());
			if(os!=null)os.close();

			responseCode = httppost.getResponseCode();

			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
			case HttpURLConnection.HTTP_CREATED: // SUCCESS CODE!
				// getContentLength returns -1 when the server sends no length, and the filesize>0
				// check then skips progress reports.
				int filesize= httppost.getContentLength();
				is= httppost.getInputStream();
				int ch;
				int bytes= 0;
				while ((ch = is.read()) != -1) {
					bytes++;
					// The bytes are kept and decoded as UTF-8 at the end, so a multibyte character
					// stays whole.
					b.write(ch);
					// el progreso solo se informa si se conoce el tamaño
					if(bytes % 64==0 && progreso!=null && filesize>0){
						// Reported every 64 bytes as a whole percentage, e.g. 128 bytes read of
						// 512 gives 25.
						progreso.updateProgress((bytes*100/filesize));
					}
				}

				break;
			default:
				Start.log("http::" + httppost.getResponseMessage());
				break;
			}// switch
			if(is!=null) is.close();
			if(httppost!=null){
				httppost.disconnect();
			}
			Start.log("Http.b.length=" + b.size());
			// For a non-success code nothing was written to b, so this returns "".
			return b.toString("UTF-8");

		}catch (Exception e) {
			errorDeConexion= true;
			Start.log("Http", e);
		} finally {
			try {
				if(is!=null) is.close();
				if(os!=null) os.close();
				if(httppost!=null){
					httppost.disconnect();
				}
			} catch (Exception e) {
				Start.log("http.finally", e);
			}
		}
		return "";
	}

	public boolean isErrorDeConexion() {
		return errorDeConexion;
	}

	/**
	 * Encodes a value for the form body (application/x-www-form-urlencoded), so that '&', '=', '+',
	 * spaces or accented letters reach the server as they are.
	 */
	public static String codificar(String valor) {
		try {
			return URLEncoder.encode(valor, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the raw value only if the UTF-8 charset is unavailable.
			return valor;
		}
	}

}
