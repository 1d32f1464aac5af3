/*
 * Extends the saved-address holder with the data of one trip, so a single object carries both the
 * origin address and the trip. The trip data is a long trip id, a vehicle number, driver, plate
 * and model strings, several long hour values, a cancelled flag, a state string and a
 * deferred-date string. Like its parent, it only stores values and returns the ones that have
 * getters, with no checks or conversion.
 */
package ar.com.ixmerix.taxivoy.db;

/**
 * Viaje del historial: la dirección de origen (de Favoritos) más los datos del viaje.
 */
public class ViajesHistorial extends Favoritos {
	/**
	 * A long id for the trip, kept apart from the inherited int id of the address.
	 */
	private long idViaje;
	private int movil;
	private String chofer;
	private String patente;
	private String modelo;
	private long horaAsignado;
	private long horaEnPuerta;
	/**
	 * Defaults to false, so a trip counts as not cancelled until setCancelado(true) is called.
	 */
	private boolean cancelado;
	private long horaTomado;
	private String estado;
	private String fechaDiferido;

	public long getIdViaje() {
		return idViaje;
	}
	public void setIdViaje(long idViaje) {
		this.idViaje = idViaje;
	}
	public void setMovil(int movil) {
		this.movil = movil;
	}
	public String getChofer() {
		return chofer;
	}
	public void setChofer(String chofer) {
		this.chofer = chofer;
	}
	public String getPatente() {
		return patente;
	}
	public void setPatente(String patente) {
		this.patente = patente;
	}
	public String getModelo() {
		return modelo;
	}
	public void setModelo(String modelo) {
		this.modelo = modelo;
	}
	public long getHoraAsignado() {
		return horaAsignado;
	}
	public void setHoraAsignado(long horaAsignado) {
		this.horaAsignado = horaAsignado;
	}
	public long getHoraEnPuerta() {
		return horaEnPuerta;
	}
	public void setHoraEnPuerta(long horaEnPuerta) {
		this.horaEnPuerta = horaEnPuerta;
	}
	public boolean isCancelado() {
		return cancelado;
	}
	public void setCancelado(boolean cancelado) {
		this.cancelado = cancelado;
	}
	public long getHoraTomado() {
		return horaTomado;
	}
	public void setHoraTomado(long horaTomado) {
		this.horaTomado = horaTomado;
	}
	public String getEstado() {
		return estado;
	}
	public void setEstado(String estado) {
		this.estado = estado;
	}
	public void setFechaDiferido(String fechaDiferido) {
		this.fechaDiferido = fechaDiferido;
	}
}
