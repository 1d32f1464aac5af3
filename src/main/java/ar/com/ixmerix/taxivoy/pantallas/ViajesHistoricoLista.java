/*
 * Lists the trip history read from DbViajesHistorial. Tapping a row passes that trip's id to the
 * listener set with setViajeHistoricoListener. The row buttons come back through OnCustomClick.
 * Delete removes the trip and rebuilds the list. Favorite copies the trip's address into Favoritos
 * unless one with the same street and number already exists.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.DbFavoritos;
import ar.com.ixmerix.taxivoy.db.DbViajesHistorial;
import ar.com.ixmerix.taxivoy.db.Favoritos;
import ar.com.ixmerix.taxivoy.db.ViajesHistorial;

import java.util.ArrayList;

public class ViajesHistoricoLista extends AbstractFragment implements AdapterView.OnItemClickListener, OnCustomClickListener
{
	public final static String	TAG	= "ViajesHistoricoLista";
	
	private ViajesHistoricoListaListener viajeListener;
	/**
	 * The same object handed to the adapter, so click positions line up with it. It is replaced
	 * together with the adapter in actualizar.
	 */
	ArrayList<ViajesHistorial> list;
	@Override
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.viajes_historico_lista, container, false);
		
		actualizar(view);
		
		return view;
	}
	
	public void setViajeHistoricoListener(ViajesHistoricoListaListener listener)
	{
		viajeListener = listener;
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		long idViaje = list.get(position).getIdViaje();
		// The listener must be set before any row is tapped.
		viajeListener.onViajeHistoricoVer(idViaje);
	};
	
	/**
	 * Reloads every trip and builds a new adapter each time, so the list and positions match the
	 * database again.
	 */
	private void actualizar(View view)
	{
		DbViajesHistorial db = new DbViajesHistorial();
		
		list = db.getViajes();
		
		ListView mylistview = (ListView) view.findViewById(R.id.historicoListViewMain);
		
		ViajesHistoricoAdapter mensajeAdapter = new ViajesHistoricoAdapter(getActivity().getBaseContext(), list,this);
		mylistview.setOnItemClickListener(this);
		mylistview.setAdapter(mensajeAdapter);
	}

	@Override
	public void OnCustomClick(View aView,  int position)
	{
		// Any view other than the delete button is treated as the favorite button.
		if(aView.getId()==R.id.historicoBtnEliminar)
		{
		
		
		DbViajesHistorial dbh = new DbViajesHistorial();
		
		ViajesHistorial vh = list.get(position);
		
		dbh.borrarViaje(vh.getIdViaje());
		
		// The list is rebuilt so the positions of the remaining rows match the database.
		actualizar(getView());
		}
		else
		{
			ViajesHistorial vh = list.get(position);
			
			Favoritos fv = new Favoritos();
			
			fv.setAltura(vh.getAltura());
			fv.setCalle(vh.getCalle());
			fv.setDetalle(vh.getDetalle());
			fv.setFecha(vh.getFecha());
			fv.setPiso(vh.getPiso());
			fv.setLocalidad(vh.getLocalidad());
			fv.setProvincia(vh.getProvincia());
			fv.setPais(vh.getPais());
			
			DbFavoritos dbf = new DbFavoritos();
			
			// The duplicate check uses only street and number. A trip to the same address on a
			// different floor is reported as already being a favorite.
			if(dbf.getFavorito(vh.getCalle(), vh.getAltura()).getCalle()==null)
			{
				dbf.insertar(fv);
				
				Toast.makeText(getActivity(), "Dirección Agregada a Favoritos", Toast.LENGTH_SHORT).show();
			}
			else
				Toast.makeText(getActivity(), "La dirección ya existe en Favoritos", Toast.LENGTH_SHORT).show();
		}
	}
}
