/*
 * Holds the app's preference keys and their fallback values, and reads and writes them in a
 * private SharedPreferences file. Each key constant is placed in the static keys vector, and its
 * position there indexes the parallel valores array. The static initializer fills keys and then
 * calls cargarValores, so each listed key has a default to fall back on. Getters read the stored
 * preference and use the valores entry only when the key has never been written;
 * releeConfiguracion refreshes valores from the file. Booleans live in valores as "t" or "f", and
 * numbers as their decimal text.
 */
package ar.com.ixmerix.taxivoy.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

public class Configuracion extends Activity {
    /**
     * Key names serve both as SharedPreferences keys and as entries looked up in keys; a key must
     * be listed in the static block to have a default.
     */
    public final static String TaxiConductor = "taxiConductor";
    public final static String TaxiModelo = "taxiModelo";
    public final static String TaxiMovil = "taxiMovil";
    public final static String TaxiPatente = "taxiPatente";
    public final static String IMEI = "IMEI";
    public final static String IdAplicacion = "idAplicacion";
    public final static String FechaToken = "fechatoken";
    public final static String AuthToken = "authtoken";
    public final static String Usuario = "usuario";
    public final static String Contraseña = "contraseña";
    public final static String IdLicencia = "idLicencia";
    public final static String IpServidor = "ipServidor";
    public final static String IpServidor2 = "ipServidor2";
    public final static String Metros = "metros";
    public final static String FechaMensaje = "fechaMensaje";
    public final static String Desarrollo = "desarrollo";
    public final static String Administrador = "administrador";
    public final static String BorrarTablas = "BorrarTablas";
    public final static String Frecuencia = "frecuencia";
    public final static String Latitud = "latitud";
    public final static String Longitud = "longitud";
    public final static String TaxiLatitud = "taxilatitud";
    public final static String TaxiLongitud = "taxilongitud";
    public final static String BarraViajeTexto = "BarraViajeTexto";
    public static final String ConfiguracionGPSInicio = "ConfiguracionGpsInicio";
    public final static String Telefono = "telefono";
    public final static String Nombre = "nombre";
    public final static String TelefonoSIM = "telefonoSim";
    
    public final static int ID_APLICACION_ENTAXI = 12;
    public final static String MENSAJE_ERROR_DE_CONEXION = "Error en la conexión, reintentando...";
    
	/**
	 * A key's position here is its index into valores; indexOf returns -1 for an unlisted key, so
	 * any getter on such a key throws ArrayIndexOutOfBoundsException.
	 */
	private static Vector<String> keys = new Vector<String>();
	/**
	 * Fallback text for each key, parallel to keys; it is static, so all instances share it.
	 */
	private static String[] valores;
	/**
	 * Point sizes returned by getLetra for choices 0, 1 and 2.
	 */
	private final int tiny = 15;
	private final int medium = 20;
	private final int large = 25;
	private final Context mCtx;
	private final String PREFERENCIAS = "ar.com.ixmerix.taxivoy";

	static {
		// Keys must be added before cargarValores runs, because it sizes valores from keys.size()
		// and places each default by indexOf; a key added without a default leaves a null entry,
		// and getInt or getBoolean on that key then throws.
		keys.removeAllElements();
		keys.add(IpServidor);
		keys.add(IpServidor2);
		keys.add(FechaMensaje);
		keys.add(Desarrollo);
		keys.add(Administrador);
		keys.add(BorrarTablas);
		keys.add(IMEI);
		keys.add(Metros);
		keys.add(Frecuencia);
		keys.add(Usuario);
		keys.add(Contraseña);
		keys.add(TelefonoSIM);
		keys.add(AuthToken);
		keys.add(FechaToken);
		keys.add(Latitud);
		keys.add(Longitud);
		keys.add(TaxiLatitud);
		keys.add(TaxiLongitud);
		keys.add(TaxiConductor);
		keys.add(TaxiModelo);
		keys.add(TaxiMovil);
		keys.add(TaxiPatente);
		keys.add(BarraViajeTexto);
		keys.add(ConfiguracionGPSInicio);
		keys.add(Nombre);
		keys.add(Telefono);
		keys.add(IdLicencia);
		keys.add(IdAplicacion);
		
		cargarValores();
	}

	/** Constructor */
	public Configuracion(Context context) {
		mCtx = context;
	}
	
	public static void cargarValores() {
	    // Allocating a fresh array discards anything releeConfiguracion stored, so calling this
	    // resets every fallback to the built-in one.
	    valores = new String[keys.size()];
	    
	    valores[keys.indexOf(IpServidor)] = "http://fleet-server.example:8098/webservices";
	    valores[keys.indexOf(IpServidor2)] = "http://www.webhost.example";
	    valores[keys.indexOf(FechaMensaje)]="";
	    valores[keys.indexOf(Desarrollo)]="f";
	    valores[keys.indexOf(Administrador)]="f";
	    valores[keys.indexOf(BorrarTablas)]="t";
	    valores[keys.indexOf(IMEI)]="";
	    valores[keys.indexOf(Metros)]="1";
	    valores[keys.indexOf(Frecuencia)] = "5";
	    valores[keys.indexOf(Usuario)]="";
	    valores[keys.indexOf(Contraseña)]="";
	    valores[keys.indexOf(TelefonoSIM)]="0";
	    valores[keys.indexOf(AuthToken)]="";
	    valores[keys.indexOf(FechaToken)]="0";
	    valores[keys.indexOf(Latitud)]="0";
	    valores[keys.indexOf(Longitud)]="0";
	    valores[keys.indexOf(TaxiLatitud)]="0";
	    valores[keys.indexOf(TaxiLongitud)]="0";
	    valores[keys.indexOf(TaxiConductor)]="";
	    valores[keys.indexOf(TaxiModelo)]="";
	    valores[keys.indexOf(TaxiMovil)]="";
	    valores[keys.indexOf(TaxiPatente)]="";
	    valores[keys.indexOf(BarraViajeTexto)]="";
	    valores[keys.indexOf(ConfiguracionGPSInicio)]="t";
	    valores[keys.indexOf(Telefono)]="";
	    valores[keys.indexOf(Nombre)]="";
	    valores[keys.indexOf(IdLicencia)]="";
	    valores[keys.indexOf(IdAplicacion)]="2";
	    
	}
	
	/**
	 * Overwrites each fallback in valores with the stored preference, or with the given default
	 * when the key is absent, converting typed values back to text: a stored Frecuencia of 5
	 * becomes "5", a Metros of 1 becomes "1.0", and a false boolean becomes "f".
	 */
	public void releeConfiguracion() {
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		
		valores[keys.indexOf(IpServidor)]= pref.getString(IpServidor, "http://fleet-dyndns.example:8098/webservices");
    	valores[keys.indexOf(IpServidor2)]= pref.getString(IpServidor2, "http://www.webhost.example");
    	valores[keys.indexOf(FechaMensaje)]= pref.getString(FechaMensaje, "");
    	
    	valores[keys.indexOf(Desarrollo)]=getBool(pref.getBoolean(Desarrollo, false));
    	valores[keys.indexOf(Administrador)]=getBool(pref.getBoolean(Administrador, false));
    	valores[keys.indexOf(BorrarTablas)]=getBool(pref.getBoolean(BorrarTablas, true));
    	valores[keys.indexOf(IMEI)]=pref.getString(IMEI, "");
    	valores[keys.indexOf(Metros)]=Float.toString(pref.getFloat(Metros, 1)); 	
    	valores[keys.indexOf(Frecuencia)]=Integer.toString(pref.getInt(Frecuencia, 5));
    	valores[keys.indexOf(Usuario)]=pref.getString(Usuario, "");
    	valores[keys.indexOf(Contraseña)]=pref.getString(Contraseña, "");
    	valores[keys.indexOf(TelefonoSIM)]=pref.getString(TelefonoSIM, "0");
    	valores[keys.indexOf(AuthToken)]=pref.getString(AuthToken, "");
    	valores[keys.indexOf(FechaToken)]=Long.toString(pref.getLong(FechaToken, 0));
    	// Coordinates go through getDouble, which reads them as floats and falls back to the
    	// current valores entry.
    	valores[keys.indexOf(Latitud)]=Double.toString(getDouble(Latitud)); 	
    	valores[keys.indexOf(Longitud)]=Double.toString(getDouble(Longitud));
    	valores[keys.indexOf(TaxiLatitud)]=Double.toString(getDouble(TaxiLatitud)); 	
    	valores[keys.indexOf(TaxiLongitud)]=Double.toString(getDouble(TaxiLongitud)); 	
    	valores[keys.indexOf(TaxiConductor)]=pref.getString(TaxiConductor, "");
    	valores[keys.indexOf(TaxiModelo)]=pref.getString(TaxiModelo, "");
    	valores[keys.indexOf(TaxiMovil)]=pref.getString(TaxiMovil, "");
    	valores[keys.indexOf(TaxiPatente)]=pref.getString(TaxiPatente, "");
    	valores[keys.indexOf(BarraViajeTexto)]=pref.getString(BarraViajeTexto, "");
    	valores[keys.indexOf(ConfiguracionGPSInicio)]=getBool(pref.getBoolean(ConfiguracionGPSInicio, true));
    	valores[keys.indexOf(Telefono)]=pref.getString(Telefono, "");
    	valores[keys.indexOf(Nombre)]=pref.getString(Nombre, "");
    	valores[keys.indexOf(IdLicencia)]=pref.getString(IdLicencia, "");
    	valores[keys.indexOf(IdAplicacion)]=pref.getString(IdAplicacion, "2");
	}
	
	/** Leer y escribir en la configuración */
	public int getInt(String key){
		// The default is parsed before the lookup, so a key whose fallback is not integer text,
		// such as Usuario with "", throws NumberFormatException even when an int is stored.
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		return pref.getInt(key, Integer.parseInt(valores[keys.indexOf(key)]));
	}
	public void setInt(String key, int valor){
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		// commit writes synchronously and returns only once the file is saved; its success flag is
		// ignored.
		pref.edit().putInt(key, valor).commit();
	}
	public void clear(){
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		// Removes every stored key; afterwards each getter returns its valores fallback.
		pref.edit().clear().commit();
	}
	public long getLong(String key){
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		// As with getInt, the fallback must parse as a long, like FechaToken's "0".
		return pref.getLong(key, Long.parseLong(valores[keys.indexOf(key)]));
	}
	public void setLong(String key, long valor){
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		pref.edit().putLong(key, valor).commit();
	}
	public String getString(String key){
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		// Returns the stored text or, if it was never set, the valores entry; nothing is parsed,
		// so this works for any listed key.
		return pref.getString(key, valores[keys.indexOf(key)]);
	}
	public void setString(String key, String valor){
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		pref.edit().putString(key, valor).commit();
	}
	public double getDouble(String key){
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		// Values are kept as floats, so a double passes through float precision in both
		// directions: setDouble casts down and this widens back. The fallback must parse as a
		// float; for example, Latitud's "0" gives 0.0.
		return pref.getFloat(key, Float.parseFloat(valores[keys.indexOf(key)]));
	}
	public void setDouble(String key, double valor){
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		pref.edit().putFloat(key, (float) valor).commit();
	}
	public boolean getBoolean(String key){
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
	
		// A fallback counts as true only when it is exactly "t", and "f" or "" yields false; for
		// example, ConfiguracionGPSInicio defaults to true and Desarrollo to false.
		return pref.getBoolean(key, getBool(valores[keys.indexOf(key)]));
	}
	public void setBoolean(String key, boolean valor){
		SharedPreferences pref = mCtx.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
		pref.edit().putBoolean(key, valor).commit();	
	}
	
	/**
	 * Decodes the "t"/"f" text form used in valores; a null valor throws.
	 */
	private boolean getBool(String valor){
		return valor.equals("t");
	}
	
	/**
	 * Encodes a boolean into the same text form for storage in valores.
	 */
	private String getBool(boolean valor){
		return( valor ? "t" : "f");
	}

	/**
	 * Maps a size choice to a point size: 0 gives 15, 1 gives 20, 2 gives 25, and any other value
	 * gives 20.
	 */
	public int getLetra(int letra) {
		int resultado;
		switch (letra){
			case 0:
				resultado =  tiny;
				break;
			case 1:
				resultado =  medium;
				break;
			case 2:
				resultado =  large;
				break;
			default:
				resultado =  medium;		 
		}
		return resultado;
	}
}// end class
