package ar.com.ixmerix.taxivoy.main;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import ar.com.ixmerix.taxivoy.db.Configuracion;

/**
 * Esta clase se usa para obtener la conexión con la base de datos, para obtener el perfil del usuario y para indicar si la ultima peticion al servicio web fallo o no
 * @category TaxiVoy Android
 * @package ar.com.ixmerix.taxivoy
 */
public class StartApplication extends Application{
	public static final String DATABASE_NAME = "ar.com.ixmerix.taxivoy";
	private static SQLiteDatabase db;
	private static Configuracion config;
	private static boolean conectado = true;

	/**
	 * Obtiene la conexión con la BD y creea el objeto con la configuración del usuario
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Opened once per process; every static caller of getDatabase() shares this handle until
		// onTerminate closes it.
		db = openOrCreateDatabase(DATABASE_NAME,Context.MODE_PRIVATE,null);
		config = new Configuracion(this);
	}

	/**
	 * Retorna la conexión con la BD
	 * @return
	 */
	public static SQLiteDatabase getDatabase(){
		return db;
	}

	/**
	 * Termina la conexión con la BD
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		db.close();
	}

	/**
	 * Retorna el perfil del usuario
	 * @return
	 */
	public static Configuracion getConfiguracion() {
		return config;
	}

	/**
	 * Counts Wi-Fi as connected when there is an IPv4 address: a missing connection info or a zero
	 * address both give false. The address is packed in an int, so a last octet of 128 or more
	 * makes it negative.
	 */
	public boolean isWifi() {
		WifiManager wi;
		WifiInfo wifiInfo;
		wi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wi.getConnectionInfo();
		return (wifiInfo!=null && wifiInfo.getIpAddress() != 0);
	}

	public String getIpServidor(){
		return config.getString("ipServidor");
	}

	/**
	 * Retorna si la última petición al servicio web funciono o no
	 * @return
	 */
	public static boolean getConectado() {
		return conectado;
	}

	/**
	 * cuando una petición falla se llama a esta función para indicarlo
	 * @param conecta
	 */
	public static void setConectado(boolean conecta) {
		StartApplication.conectado = conecta;
	}

}
