/*
 * Mutable holder for one saved address: street, number, floor, detail text, a latitude and
 * longitude pair, and locality, province and country names, plus an int id and a long fecha. Each
 * field has only a getter and a setter. These read or replace the value with no checks, so
 * strings, null included, are kept exactly as given.
 */
package ar.com.ixmerix.taxivoy.db;

/**
 * Dirección guardada en favoritos. Uno en blanco tiene la calle en null, así se sabe que una
 * búsqueda no encontró nada.
 */
public class Favoritos {
	private int id;
	private long fecha;
	private String calle;
	/**
	 * Stored as an int, so a street number is whole digits only. It reads 0 until it is set.
	 */
	private int altura;
	private String piso;
	private String detalle;
	/**
	 * Latitude and longitude are doubles that read 0.0 until set. Nothing here checks their range.
	 */
	private double latitud;
	private double longitud;
	private String localidad;
	private String provincia;
	private String pais;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getFecha() {
		return fecha;
	}
	public void setFecha(long fecha) {
		this.fecha = fecha;
	}
	public String getCalle() {
		return calle;
	}
	public void setCalle(String calle) {
		this.calle = calle;
	}
	public int getAltura() {
		return altura;
	}
	public void setAltura(int altura) {
		this.altura = altura;
	}
	public String getPiso() {
		return piso;
	}
	public void setPiso(String piso) {
		this.piso = piso;
	}
	public String getDetalle() {
		return detalle;
	}
	public void setDetalle(String detalle) {
		this.detalle = detalle;
	}
	public double getLatitud() {
		return latitud;
	}
	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}
	public double getLongitud() {
		return longitud;
	}
	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}
	public String getLocalidad() {
		return localidad;
	}
	public void setLocalidad(String localidad) {
		this.localidad = localidad;
	}
	public String getProvincia() {
		return provincia;
	}
	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}
	public String getPais() {
		return pais;
	}
	public void setPais(String pais) {
		this.pais = pais;
	}
}
