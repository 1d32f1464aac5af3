/*
 * Stores saved addresses in the favoritos SQLite table and maps its rows to and from Favoritos
 * objects. Every method works on the single database handle taken from StartApplication when the
 * instance is built, reached through open(), which just returns it. Writes copy each Favoritos
 * field into ContentValues under the column constants, and reads walk a cursor and copy the
 * columns back by name. The read methods catch any exception, log it through Start.log and still
 * return a result instead of throwing.
 */
package ar.com.ixmerix.taxivoy.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;

import java.util.ArrayList;

public class DbFavoritos {
	/**
	 * Column names also serve as ContentValues keys and cursor lookups, so renaming one changes
	 * the schema and every query.
	 */
	public static final String rowid = "rowid";
	public static final String fecha = "fecha";
	public static final String calle = "calle";
	public static final String altura = "altura";
	public static final String piso = "piso";
	public static final String detalle = "detalle";
	public static final String latitud = "latitud";
	public static final String longitud = "longitud";
	public static final String localidad = "localidad";
	public static final String provincia = "provincia";
	public static final String pais = "pais";
	
	/**
	 * The if-not-exists clause lets this run against an existing table without error; SQLite
	 * assigns rowid on insert.
	 */
	public final static String DATABASE_CREATE =
			"create table if not exists favoritos ("+
			rowid + " INTEGER primary key autoincrement," +
			fecha + " INTEGER," +
			calle + " TEXT," +
			altura + " INTEGER," +
			piso + " TEXT," +
			detalle + " TEXT," +
			latitud + " REAL," +
			longitud + " REAL," +
			localidad + " TEXT," +
			provincia + " TEXT," +
			pais +
			" TEXT" +
		");";

	private final static String DATABASE_TABLE = "favoritos";
	private final SQLiteDatabase db;

	public DbFavoritos() {
		db = StartApplication.getDatabase();
	} //fin constructor

	/**
	 * Drops and recreates the table, deleting every saved favorite; the recreate must follow the
	 * drop, or later queries fail on a missing table.
	 */
	public synchronized void borrarTabla (){
		SQLiteDatabase mDb = open();		
		mDb.execSQL("DROP TABLE IF EXISTS favoritos");
		
		mDb.execSQL(DATABASE_CREATE);
	}

	private SQLiteDatabase open() throws SQLException{
		return db;
	}
	public void insertar(Favoritos ld) {
		// The id of ld is not written, so SQLite picks a new rowid and ld keeps whatever id it
		// had.
		SQLiteDatabase mDbs = open();
		ContentValues valores = new ContentValues();
		valores.put(fecha, ld.getFecha());
		valores.put(calle, ld.getCalle());
		valores.put(altura, ld.getAltura());
		valores.put(piso, ld.getPiso());
		valores.put(detalle, ld.getDetalle());
		valores.put(latitud, ld.getLatitud());
		valores.put(longitud, ld.getLongitud());
		valores.put(localidad, ld.getLocalidad());
		valores.put(provincia, ld.getProvincia());
		valores.put(pais, ld.getPais());
		
		mDbs.insert(DATABASE_TABLE, null, valores);
	}

	public void actualizar(Favoritos ld) {
		SQLiteDatabase mDbs = open();
		ContentValues valores = new ContentValues();
		valores.put(fecha, ld.getFecha());
		valores.put(calle, ld.getCalle());
		valores.put(altura, ld.getAltura());
		valores.put(piso, ld.getPiso());
		valores.put(detalle, ld.getDetalle());
		valores.put(latitud, ld.getLatitud());
		valores.put(longitud, ld.getLongitud());
		valores.put(localidad, ld.getLocalidad());
		valores.put(provincia, ld.getProvincia());
		valores.put(pais, ld.getPais());
		
		// Matches the row by ld's id; if no row has that id, nothing changes and no error is
		// raised.
		mDbs.update(DATABASE_TABLE, valores, rowid + "=" + ld.getId() , null);
	}

	public synchronized ArrayList<Favoritos> getFavoritos(){
		ArrayList<Favoritos> salida = new ArrayList<Favoritos>();
		try{
			SQLiteDatabase mDb = open();			
			// Fetches all rows sorted by street name and then by number; for example, A 50 comes
			// before A 120, which comes before B 10.
			Cursor c = mDb.query(
					DATABASE_TABLE, null, 
					null, null, null, null, 
					calle + "," + altura); 
				while (c.moveToNext()){
					Favoritos ld = new Favoritos();
					ld.setId(c.getInt(c.getColumnIndexOrThrow(rowid)));
					ld.setAltura(c.getInt(c.getColumnIndexOrThrow(altura)));
					ld.setCalle(c.getString(c.getColumnIndexOrThrow(calle)));
					ld.setFecha(c.getLong(c.getColumnIndexOrThrow(fecha)));
					ld.setPiso(c.getString(c.getColumnIndexOrThrow(piso)));
					ld.setDetalle(c.getString(c.getColumnIndexOrThrow(detalle)));				
					ld.setLatitud(c.getDouble(c.getColumnIndexOrThrow(latitud)));
					ld.setLongitud(c.getDouble(c.getColumnIndexOrThrow(longitud)));
					ld.setLocalidad(c.getString(c.getColumnIndexOrThrow(localidad)));
					ld.setProvincia(c.getString(c.getColumnIndexOrThrow(provincia)));
					ld.setPais(c.getString(c.getColumnIndexOrThrow(pais)));
					salida.add(ld);
					}
				c.close();
				return salida;
		}catch(Exception e){
			Start.log("DbFavoritos.getFavoritos ", e);
		} 
		return salida;
	}

	public synchronized Favoritos getFavorito(int id){
		// When no row has this id, the newly built Favoritos is returned with nothing set, so a
		// miss is not signalled by null.
		Favoritos ld = new Favoritos();
		try{
			SQLiteDatabase mDb = open();			
			// rowid is the primary key, so at most one row matches and the loop runs zero or one
			// time.
			Cursor c = mDb.query(
					DATABASE_TABLE, null, 
					rowid + "=" + id, null, null, null, calle+","+altura); 
				while (c.moveToNext()){
					ld.setId(c.getInt(c.getColumnIndexOrThrow(rowid)));
					ld.setAltura(c.getInt(c.getColumnIndexOrThrow(altura)));
					ld.setCalle(c.getString(c.getColumnIndexOrThrow(calle)));
					ld.setFecha(c.getLong(c.getColumnIndexOrThrow(fecha)));
					ld.setPiso(c.getString(c.getColumnIndexOrThrow(piso)));
					ld.setDetalle(c.getString(c.getColumnIndexOrThrow(detalle)));				
					ld.setLatitud(c.getDouble(c.getColumnIndexOrThrow(latitud)));
					ld.setLongitud(c.getDouble(c.getColumnIndexOrThrow(longitud)));
					ld.setLocalidad(c.getString(c.getColumnIndexOrThrow(localidad)));
					ld.setProvincia(c.getString(c.getColumnIndexOrThrow(provincia)));
					ld.setPais(c.getString(c.getColumnIndexOrThrow(pais)));
					}
				c.close();
		}catch(Exception e){
			Start.log("DbFavoritos.getFavorito ", e);
		}
	
		return ld;
	}
	
	/**
	 * When several favorites share the same street and number, each row overwrites the previous
	 * one and the last one read wins; no order is requested.
	 */
	public synchronized Favoritos getFavorito(String strCalle, int intAltura){
		Favoritos ld = new Favoritos();
		try{
			// String.valueOf turns a null street into the text "null", which matches only a row
			// storing that text; the number is joined into the clause as an integer.
			SQLiteDatabase mDb = open();
			// street name is bound as an argument so quotes in it don't break the query
			Cursor c = mDb.query(
					DATABASE_TABLE, null, 
					calle + "=? AND " + altura + "=" + intAltura, new String[]{String.valueOf(strCalle)}, null, null, null); 
				while (c.moveToNext()){
					ld.setId(c.getInt(c.getColumnIndexOrThrow(rowid)));
					ld.setAltura(c.getInt(c.getColumnIndexOrThrow(altura)));
					ld.setCalle(c.getString(c.getColumnIndexOrThrow(calle)));
					ld.setFecha(c.getLong(c.getColumnIndexOrThrow(fecha)));
					ld.setPiso(c.getString(c.getColumnIndexOrThrow(piso)));
					ld.setDetalle(c.getString(c.getColumnIndexOrThrow(detalle)));				
					ld.setLatitud(c.getDouble(c.getColumnIndexOrThrow(latitud)));
					ld.setLongitud(c.getDouble(c.getColumnIndexOrThrow(longitud)));
					ld.setLocalidad(c.getString(c.getColumnIndexOrThrow(localidad)));
					ld.setProvincia(c.getString(c.getColumnIndexOrThrow(provincia)));
					ld.setPais(c.getString(c.getColumnIndexOrThrow(pais)));
					}
				c.close();
		}catch(Exception e){
			Start.log("DbFavoritos.getFavorito ", e);
		}
		return ld;
	}
	
	/**
	 * Returns true when at least one row was removed, and false when the id was not found.
	 */
	public synchronized boolean borrar(int rowid) {
		SQLiteDatabase mDb = open();
		return mDb.delete(DATABASE_TABLE,
		 "rowid="+rowid, null)>0;
	}
}
