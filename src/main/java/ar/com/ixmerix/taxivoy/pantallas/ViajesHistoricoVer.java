/*
 * Shows one stored trip, loaded from DbViajesHistorial by the IDVIAJE argument, with its date,
 * address, detail, floor and trip number. The order button pops this fragment off the back stack,
 * reloads the trip and hands it to the listener set with setOnViajesHistoricoVerListener. Without
 * the argument, the layout appears with no data and the button has no action.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.DbViajesHistorial;
import ar.com.ixmerix.taxivoy.db.ViajesHistorial;
import ar.com.ixmerix.taxivoy.utiles.Fecha;

public class ViajesHistoricoVer extends AbstractFragment
{
	public final static String	TAG				= "ViajesHistoricoVer";
	public final static String	IDVIAJE			= "MENSAJEDIALOGOIDVIAJE";
	
	/**
	 * Stays 0 if IDVIAJE is absent. Set in onCreateView and read by the order button.
	 */
	private long id =0;
	
	private ViajesHistoricoVerListener viajesHistoricoListener;
	
	private View.OnClickListener mAceptarListener = new View.OnClickListener()
	{
		public void onClick(View vv)
		{
			// cierro el fragmento
			cerrar();
		
			// The listener takes a Favoritos, so passing a ViajesHistorial compiles only because
			// ViajesHistorial is assignable to Favoritos.
			DbViajesHistorial dbh = new DbViajesHistorial();
			
			ViajesHistorial viajeHistorial = dbh.getViaje(id);
			
			// The listener must be set. popBackStack only queues the pop, so this call runs before
			// the fragment is actually removed.
			viajesHistoricoListener.onViajeHistoricoVerPedirViaje(viajeHistorial);
		}
	};
	
	public void setOnViajesHistoricoVerListener(ViajesHistoricoVerListener listener)
	{
		viajesHistoricoListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.viaje_historico, container, false);
		
		Bundle extra = getArguments();
		
		if(extra!=null)
			if(extra.containsKey(IDVIAJE))
			{
				id = extra.getLong(IDVIAJE);
				
				DbViajesHistorial dbv = new DbViajesHistorial();
				
				ViajesHistorial vh = dbv.getViaje(id);
				
				TextView txtFecha = (TextView) view.findViewById(R.id.historicoFecha);
				txtFecha.setText(Fecha.getFechaFormateada(vh.getFecha(),true));
				
				TextView txtDireccion = (TextView) view.findViewById(R.id.historicoDireccion);
				// Only street and number appear here. The floor goes in its own field.
				txtDireccion.setText(vh.getCalle() + " " + vh.getAltura());

				TextView txtDetalle = (TextView) view.findViewById(R.id.historicoDetalle);
				txtDetalle.setText(vh.getDetalle());
				
				TextView txtPiso = (TextView) view.findViewById(R.id.historicoPiso);
				txtPiso.setText(vh.getPiso());
				
				TextView txtNroViaje = (TextView) view.findViewById(R.id.historicoNroViaje);
				// Concatenation turns the id into text, so setText never reads the number as a
				// resource id.
				txtNroViaje.setText(""+vh.getIdViaje());
				
				Button button = (Button) view.findViewById(R.id.historicoBotonPedido);
				button.setOnClickListener(mAceptarListener);
				}
		return view;
	}
	
	/**
	 * Finaliza el fragmento mostrado.
	 */
	private void cerrar()
	{
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
