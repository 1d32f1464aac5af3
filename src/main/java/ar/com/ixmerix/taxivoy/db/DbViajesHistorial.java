/*
 * Keeps a rolling history of trips in a SQLite table on the database handle shared by the
 * application, turning ViajesHistorial objects into rows and back. insertar adds a row and then
 * drops older rows by rowid, so the table stays near the last thirty inserts, while actualizar and
 * the deletes find rows by trip id instead. The readers copy each column from a cursor into a new
 * object: getViajes lists trips newest fecha first, and getViaje and getUltimoViaje fill a single
 * object. The cancelado flag is written inverted and read back inverted, so it round-trips
 * unchanged.
 */
package ar.com.ixmerix.taxivoy.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;

import java.util.ArrayList;

public class DbViajesHistorial {
	
	
	/**
	 * Column names used as ContentValues keys and in WHERE clauses; each must match a column
	 * declared in DATABASE_CREATE. rowid is the autoincrement key that insertar relies on for
	 * pruning.
	 */
	public final static String rowid = "rowid";
	public final static String idViaje = "idviaje";
	public final static String fecha = "fecha";
	public final static String calle = "calle";
	public final static String altura = "altura";
	public final static String movil = "movil";
	public final static String chofer = "chofer";
	public final static String piso = "piso";
	public final static String detalle = "detalle";
	private final static String DATABASE_TABLE = "viajes_historial";
	public final static String patente = "patente";
	public final static String modelo = "modelo";
	/**
	 * The "if not exists" clause lets this statement run on a database that already has the table
	 * without error, and borrarTabla reruns it right after dropping the table.
	 */
	public final static String DATABASE_CREATE = "create table if not exists "+DATABASE_TABLE+" (rowid INTEGER primary key autoincrement,idviaje INTEGER,fecha INTEGER,calle TEXT,altura INTEGER,movil INTEGER,chofer TEXT,piso TEXT,detalle TEXT,patente TEXT,modelo TEXT,horaasignado INTEGER,horaenpuerta INTEGER,latitud REAL,longitud REAL,localidad TEXT,provincia TEXT,pais TEXT,cancelado INTEGER,horatomado REAL,estado TEXT);";
	
	
	public static final String horaAsignado = "horaasignado";
	public static final String horaEnPuerta = "horaenpuerta";
	public static final String latitud = "latitud";
	public static final String longitud = "longitud";
	public static final String localidad = "localidad";
	public static final String provincia = "provincia";
	public static final String pais = "pais";
	public static final String cancelado = "cancelado";
	public static final String horaTomado = "horatomado";
	public static final String estado = "estado";
	
	/**
	 * Set once from the application's shared database in the constructor; this class never opens
	 * or closes it, so every method here works on that same connection.
	 */
	private final SQLiteDatabase db;
	
	
	public DbViajesHistorial() {
		db = StartApplication.getDatabase();
	}
	
	/**
	 * Hands back the shared handle as is; no connection is opened here despite the throws clause.
	 */
	private SQLiteDatabase open() throws SQLException
	{
		return db;
	}
	
	
	
	
	/**
	 * Drops and then recreates the table, so all history is lost but later inserts and queries
	 * still find an empty table; reversing the two statements would leave no table at all.
	 */
	public synchronized void borrarTabla()
	{
		SQLiteDatabase mDb = open();
        mDb.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
        mDb.execSQL(DATABASE_CREATE);
	}
	

	/**
	 * idViaje is not unique in the schema, so inserting the same trip twice gives two rows that
	 * actualizar and borrarViaje then both touch.
	 */
	public void insertar(ViajesHistorial ld) {
		SQLiteDatabase mDbs = open();
		ContentValues valores = new ContentValues();
		valores.put(DbViajesHistorial.idViaje, ld.getIdViaje());
		valores.put(DbViajesHistorial.fecha, ld.getFecha());
		valores.put(DbViajesHistorial.calle, ld.getCalle());
		valores.put(DbViajesHistorial.chofer, ld.getChofer());
		valores.put(DbViajesHistorial.altura, ld.getAltura());
		valores.put(DbViajesHistorial.horaAsignado, ld.getHoraAsignado());
		valores.put(DbViajesHistorial.horaEnPuerta, ld.getHoraEnPuerta());
		valores.put(DbViajesHistorial.piso, ld.getPiso());
		valores.put(DbViajesHistorial.detalle, ld.getDetalle());
		valores.put(DbViajesHistorial.patente, ld.getPatente());
		valores.put(DbViajesHistorial.modelo, ld.getModelo());
		valores.put(DbViajesHistorial.latitud, ld.getLatitud());
		valores.put(DbViajesHistorial.longitud, ld.getLongitud());
		valores.put(DbViajesHistorial.localidad, ld.getLocalidad());
		valores.put(DbViajesHistorial.provincia, ld.getProvincia());
		valores.put(DbViajesHistorial.pais, ld.getPais());
		// A cancelled trip is stored as 0 and any other as 1; the readers undo this by testing for
		// 0.
		valores.put(DbViajesHistorial.cancelado, ld.isCancelado()?0:1);
		valores.put(DbViajesHistorial.horaTomado, ld.getHoraTomado());
		valores.put(DbViajesHistorial.estado, ld.getEstado());
		mDbs.insert(DATABASE_TABLE, null, valores);
		// Pruning runs after every insert. If the highest rowid is 100, rows below 70 go, leaving
		// rowids 70 to 100, which is 31 rows when no gaps exist. Autoincrement never reuses
		// rowids, so gaps left by deletes mean fewer rows remain.
		mDbs.delete(DATABASE_TABLE, DbViajesHistorial.rowid+"<((SELECT max("+DbViajesHistorial.rowid+") FROM "+DATABASE_TABLE+")-30) ", null);//Conserva solo los ultimos viajes del historial
	}

	/**
	 * Overwrites every column except idviaje on all rows with this trip id; idviaje is left out so
	 * the match key stays put. With no matching row nothing is written and no row is added.
	 */
	public void actualizar(ViajesHistorial ld) {
		SQLiteDatabase mDbs = open();
		ContentValues valores = new ContentValues();
		valores.put(DbViajesHistorial.fecha, ld.getFecha());
		valores.put(DbViajesHistorial.calle, ld.getCalle());
		valores.put(DbViajesHistorial.chofer, ld.getChofer());
		valores.put(DbViajesHistorial.altura, ld.getAltura());
		valores.put(DbViajesHistorial.horaAsignado, ld.getHoraAsignado());
		valores.put(DbViajesHistorial.horaEnPuerta, ld.getHoraEnPuerta());
		valores.put(DbViajesHistorial.piso, ld.getPiso());
		valores.put(DbViajesHistorial.detalle, ld.getDetalle());
		valores.put(DbViajesHistorial.patente, ld.getPatente());
		valores.put(DbViajesHistorial.modelo, ld.getModelo());
		valores.put(DbViajesHistorial.latitud, ld.getLatitud());
		valores.put(DbViajesHistorial.longitud, ld.getLongitud());
		valores.put(DbViajesHistorial.localidad, ld.getLocalidad());
		valores.put(DbViajesHistorial.provincia, ld.getProvincia());
		valores.put(DbViajesHistorial.pais, ld.getPais());
		valores.put(DbViajesHistorial.cancelado, ld.isCancelado()?0:1);
		valores.put(DbViajesHistorial.horaTomado, ld.getHoraTomado());
		valores.put(DbViajesHistorial.estado, ld.getEstado());
		// The id is a long joined straight into the clause, so the comparison stays numeric.
		mDbs.update(DATABASE_TABLE, valores, DbViajesHistorial.idViaje + "="+ ld.getIdViaje(), null);
	}
	

	/**
	 * Returns every stored trip ordered by fecha descending. If an exception is thrown, it is
	 * logged and the list is returned holding whatever rows were read before the failure, possibly
	 * none.
	 */
	public synchronized ArrayList<ViajesHistorial> getViajes() {
		ArrayList<ViajesHistorial> salida = new ArrayList<ViajesHistorial>();
		try {
			SQLiteDatabase mDb = open();
			// Passing null for the column list selects all columns, which the
			// getColumnIndexOrThrow lookups below rely on.
			Cursor c = mDb.query(DATABASE_TABLE, null, null, null, null,null,fecha+" DESC");
			ViajesHistorial ld;
			while (c.moveToNext()) {
				ld = new ViajesHistorial();
				ld.setAltura(c.getInt(c.getColumnIndexOrThrow(DbViajesHistorial.altura)));
				ld.setCalle(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.calle)));
				ld.setChofer(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.chofer)));
				ld.setDetalle(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.detalle)));
				ld.setFecha(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.fecha)));
				ld.setHoraAsignado(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.horaAsignado)));
				ld.setHoraEnPuerta(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.horaEnPuerta)));
				ld.setIdViaje(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.idViaje)));
				ld.setMovil(c.getInt(c.getColumnIndexOrThrow(DbViajesHistorial.movil)));
				ld.setPiso(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.piso)));
				ld.setLatitud(c.getDouble(c.getColumnIndexOrThrow(DbViajesHistorial.latitud)));
				ld.setLongitud(c.getDouble(c.getColumnIndexOrThrow(DbViajesHistorial.longitud)));
				ld.setLocalidad(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.localidad)));
				ld.setProvincia(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.provincia)));
				ld.setPais(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.pais)));
				// Stored 0 maps back to true, which reverses the inversion made on write.
				ld.setCancelado(c.getInt(c.getColumnIndexOrThrow(DbViajesHistorial.cancelado))==0);
				ld.setHoraTomado(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.horaTomado)));
				ld.setEstado(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.estado)));
				ld.setPatente(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.patente)));
				salida.add(ld);
			}
			c.close();
		} catch (Exception e) {
			Start.log("DbViajesHistorial.getViajes ", e);
		}
		return salida;
	}
	
	/**
	 * Each matching row overwrites the same object, so if duplicates exist the last row the cursor
	 * returns wins. With no match, or after a logged exception, the caller gets the freshly
	 * constructed object rather than null.
	 */
	public synchronized ViajesHistorial getViaje(long idviaje) {
		ViajesHistorial ld = new ViajesHistorial();
		try {
			SQLiteDatabase mDb = open();
			Cursor c = mDb.query(DATABASE_TABLE, null, DbViajesHistorial.idViaje+"="+idviaje, null, null,null,null);
			while (c.moveToNext()) {
				ld.setAltura(c.getInt(c.getColumnIndexOrThrow(DbViajesHistorial.altura)));
				ld.setCalle(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.calle)));
				ld.setChofer(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.chofer)));
				ld.setDetalle(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.detalle)));
				ld.setFecha(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.fecha)));
				ld.setHoraAsignado(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.horaAsignado)));
				ld.setHoraEnPuerta(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.horaEnPuerta)));
				ld.setIdViaje(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.idViaje)));
				ld.setMovil(c.getInt(c.getColumnIndexOrThrow(DbViajesHistorial.movil)));
				ld.setPiso(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.piso)));
				ld.setLatitud(c.getDouble(c.getColumnIndexOrThrow(DbViajesHistorial.latitud)));
				ld.setLongitud(c.getDouble(c.getColumnIndexOrThrow(DbViajesHistorial.longitud)));
				ld.setLocalidad(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.localidad)));
				ld.setProvincia(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.provincia)));
				ld.setPais(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.pais)));
				ld.setCancelado(c.getInt(c.getColumnIndexOrThrow(DbViajesHistorial.cancelado))==0);
				ld.setHoraTomado(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.horaTomado)));
				ld.setEstado(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.estado)));
				ld.setPatente(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.patente)));
			}
			c.close();
		} catch (Exception e) {
			Start.log("DbViajesHistorial.getViaje ", e);
		}
		return ld;
	}
	
	/**
	 * "Last" means the highest idViaje, not the newest fecha or rowid. On an empty table max()
	 * yields NULL, and comparing with NULL matches nothing, so the default object comes back.
	 */
	public synchronized ViajesHistorial getUltimoViaje() {
		ViajesHistorial ld = new ViajesHistorial();
		try {
			SQLiteDatabase mDb = open();
			// The subquery picks the highest idViaje once, and the outer filter keeps only rows
			// with that id.
			Cursor c = mDb.query(DATABASE_TABLE, null, DbViajesHistorial.idViaje+"=(SELECT max("+DbViajesHistorial.idViaje+") FROM "+DATABASE_TABLE+")", null, null,null,null);
			while (c.moveToNext()) {
				ld.setAltura(c.getInt(c.getColumnIndexOrThrow(DbViajesHistorial.altura)));
				ld.setCalle(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.calle)));
				ld.setChofer(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.chofer)));
				ld.setDetalle(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.detalle)));
				ld.setFecha(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.fecha)));
				ld.setHoraAsignado(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.horaAsignado)));
				ld.setHoraEnPuerta(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.horaEnPuerta)));
				ld.setIdViaje(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.idViaje)));
				ld.setMovil(c.getInt(c.getColumnIndexOrThrow(DbViajesHistorial.movil)));
				ld.setPiso(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.piso)));
				ld.setLatitud(c.getDouble(c.getColumnIndexOrThrow(DbViajesHistorial.latitud)));
				ld.setLongitud(c.getDouble(c.getColumnIndexOrThrow(DbViajesHistorial.longitud)));
				ld.setLocalidad(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.localidad)));
				ld.setProvincia(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.provincia)));
				ld.setPais(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.pais)));
				ld.setCancelado(c.getInt(c.getColumnIndexOrThrow(DbViajesHistorial.cancelado))==0);
				ld.setHoraTomado(c.getLong(c.getColumnIndexOrThrow(DbViajesHistorial.horaTomado)));
				ld.setEstado(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.estado)));
				ld.setPatente(c.getString(c.getColumnIndexOrThrow(DbViajesHistorial.patente)));
			}
			c.close();
		} catch (Exception e) {
			Start.log("DbViajesHistorial.getUltimoViaje ", e);
		}
		return ld;
	}
	

	/**
	 * Removes every row carrying this trip id, duplicates included, and reports true when at least
	 * one row was deleted.
	 */
	public synchronized boolean borrarViaje(long idViaje) {
		SQLiteDatabase mDb = open();
		return mDb.delete(DATABASE_TABLE, DbViajesHistorial.idViaje + "=" + idViaje, null) > 0;
	}
	
	/**
	 * Deletes all trips whose id is at or below idHasta; for example idHasta 50 removes ids 12 and
	 * 50 but keeps 51. Returns false when nothing matched.
	 */
	public synchronized boolean borrarViajes(long idHasta) {
		SQLiteDatabase mDb = open();
		return mDb.delete(DATABASE_TABLE,DbViajesHistorial.idViaje + "<=" + idHasta, null) > 0;
	}
	
	
}
