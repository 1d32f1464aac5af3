/*
 * Callback the host activity implements so Login can report a completed login.
 */
package ar.com.ixmerix.taxivoy.pantallas;

public interface LoginListener {
	void onLoginDone();
}
