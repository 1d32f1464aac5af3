/*
 * ListView adapter over a list of ViajesHistorial. Each row shows the formatted date, the detail
 * and the address. Its delete and favorite buttons report the row position to the callback through
 * CustomOnClickListener. Row views are recycled through a view holder kept in the view's tag.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.ViajesHistorial;
import ar.com.ixmerix.taxivoy.utiles.Fecha;

import java.util.ArrayList;

public class ViajesHistoricoAdapter extends BaseAdapter
{
	
	private LayoutInflater		mInflater;
	
	/**
	 * The caller's list object itself. Positions given to getView, getItem and the click listeners
	 * index straight into it.
	 */
	private ArrayList<ViajesHistorial>	mensajesList;
	
	private OnCustomClickListener callback;
	
	public ViajesHistoricoAdapter(Context context, ArrayList<ViajesHistorial> list, OnCustomClickListener callback)
	{
		this.mensajesList = list;
		this.mInflater = LayoutInflater.from(context);
		this.callback=callback;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		MensajeViewHolder viewHolder;
		
		// Views are inflated and looked up only for new rows. Recycled rows take their holder back
		// from the tag.
		if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.viajes_historico_lista_items, parent, false);
				
				viewHolder = new MensajeViewHolder();
				viewHolder.fecha = (TextView) convertView.findViewById(R.id.historicoFecha);
				viewHolder.detalle = (TextView) convertView.findViewById(R.id.historicoDetalle);
				viewHolder.direccion = (TextView) convertView.findViewById(R.id.historicoDireccion);
				viewHolder.btnEliminar = (ImageButton) convertView.findViewById(R.id.historicoBtnEliminar);
				viewHolder.btnFavorito = (ImageButton) convertView.findViewById(R.id.historicoBtnFavorito);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (MensajeViewHolder) convertView.getTag();
			}
		
		ViajesHistorial cont = mensajesList.get(position);
		
		viewHolder.fecha.setText(Fecha.getFechaFormateada(cont.getFecha()));
		viewHolder.detalle.setText(cont.getDetalle());
		// Street, number and floor are joined with single spaces. For example, street Mitre,
		// number 100 and an empty floor give "Mitre 100 " with a trailing space.
		viewHolder.direccion.setText(cont.getCalle() + " " + cont.getAltura() + " " + cont.getPiso());
		// A fresh listener per bind ties a recycled row to its current position. Both buttons
		// share one callback, and ViajesHistoricoLista tells them apart by view id.
		viewHolder.btnEliminar.setOnClickListener(new CustomOnClickListener(callback, position));
		viewHolder.btnFavorito.setOnClickListener(new CustomOnClickListener(callback, position));
		
		return convertView;
	}
	
	public int getCount()
	{
		return mensajesList.size();
	}
	
	public Object getItem(int position)
	{
		return mensajesList.get(position);
	}
	
	public long getItemId(int position)
	{
		// The row position, not the trip id. ViajesHistoricoLista looks the trip id up in its
		// list.
		return position;
	}
	
	static class MensajeViewHolder
	{
		TextView	fecha;
		TextView	direccion;
		TextView	detalle;
		ImageButton btnEliminar;
		ImageButton btnFavorito;
	}
}
