/*
 * Shows the favorite chosen by the FavoritosVer.ID argument in the viaje_historico layout, with
 * the trip number hidden. The button removes this fragment and passes a freshly loaded copy of the
 * favorite to the listener set by setOnFavoritosVerListener, which must be set before the tap.
 * Without the ID argument, the layout stays unfilled and the button gets no listener.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.DbFavoritos;
import ar.com.ixmerix.taxivoy.db.Favoritos;
import ar.com.ixmerix.taxivoy.utiles.Fecha;

public class FavoritosVer extends AbstractFragment{
	public final static String TAG = "FavoritosVer";
	public final static String ID = "FavoritosVerID";
	/**
	 * Kept from the arguments so the button handler can load the same record again.
	 */
	private int id;
	private ViajesHistoricoVerListener viajesHistoricoListener;
	public void setOnFavoritosVerListener(ViajesHistoricoVerListener listener){
		viajesHistoricoListener=listener;
	}
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.viaje_historico, container, false);
		Bundle extra=getArguments();
		if(extra!=null&&extra.containsKey(FavoritosVer.ID)){
			id=extra.getInt(FavoritosVer.ID);
			DbFavoritos dbv = new DbFavoritos();
			Favoritos vh = dbv.getFavorito(id);
			TextView txtFecha=(TextView)view.findViewById(R.id.historicoFecha);
			txtFecha.setText(Fecha.getFechaFormateada(vh.getFecha(),true));
			TextView txtDireccion=(TextView)view.findViewById(R.id.historicoDireccion);
			txtDireccion.setText(vh.getCalle()+" "+vh.getAltura());
			TextView txtDetalle=(TextView)view.findViewById(R.id.historicoDetalle);
			txtDetalle.setText(vh.getDetalle());
			TextView txtPiso=(TextView)view.findViewById(R.id.historicoPiso);
			txtPiso.setText(vh.getPiso());
			TextView txtNroViaje=(TextView)view.findViewById(R.id.historicoNroViaje);
			txtNroViaje.setVisibility(View.GONE);
			Button button=(Button)view.findViewById(R.id.historicoBotonPedido);
			button.setOnClickListener(mAceptarListener);
		}
		return view;
	}
	// Listener Aceptar
	private View.OnClickListener mAceptarListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The remove is only committed here and runs later, so the listener is called while
			// this fragment is still attached.
			cerrar();
			DbFavoritos dbv = new DbFavoritos();
			// Loaded again rather than reused from onCreateView, so the listener gets the record
			// as it is at tap time.
			Favoritos favorito = dbv.getFavorito(id);
			viajesHistoricoListener.onViajeHistoricoVerPedirViaje(favorito);
		}
	};
	private void cerrar() {
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
	}
}
