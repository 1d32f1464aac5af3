/*
 * Implemented by the host activity, and called by DireccionFragment when its Pedido button passes
 * validation.
 */
package ar.com.ixmerix.taxivoy.pantallas;

public interface DireccionDialogFragmentListener {
	void onBotonPedidoClick(DireccionFragment dialog);
}
