/*
 * Callback through which Http.downloadString reports download progress as a percentage.
 */
package ar.com.ixmerix.taxivoy.utiles;

public interface HttpProgressListener {
	public void updateProgress(int porcentaje);
}
