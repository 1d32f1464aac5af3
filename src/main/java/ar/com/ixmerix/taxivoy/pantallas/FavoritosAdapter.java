/*
 * Binds a list of Favoritos to rows showing detalle and calle, altura and piso. Each row has a
 * delete button whose clicks go to the supplied OnCustomClickListener along with the row's
 * position. Rows are recycled through a MensajeViewHolder kept in each row's tag, so findViewById
 * runs only when a row is first inflated.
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
import ar.com.ixmerix.taxivoy.db.Favoritos;

import java.util.ArrayList;

public class FavoritosAdapter extends BaseAdapter {
	/**
	 * Held by reference, so getCount and getItem reflect the caller's list as it stands.
	 */
	ArrayList<Favoritos> mensajesList;
	Context mycontext;
	LayoutInflater mInflater;
	private OnCustomClickListener callback;
	public FavoritosAdapter(Context context, ArrayList<Favoritos> results,OnCustomClickListener callback) {
		mensajesList = results;
		mInflater = LayoutInflater.from(context);
		this.callback=callback;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MensajeViewHolder viewHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.favoritos_lista_items, parent, false);
			viewHolder = new MensajeViewHolder();
			viewHolder.detalle = (TextView) convertView.findViewById(R.id.favoritosDetalle);
			viewHolder.direccion= (TextView) convertView.findViewById(R.id.favoritosDireccion);
			viewHolder.btnEliminar=(ImageButton)convertView.findViewById(R.id.favoritosBtnEliminar);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MensajeViewHolder) convertView.getTag();
		}
		Favoritos cont = mensajesList.get(position);

		viewHolder.detalle.setText(cont.getDetalle());
		// Joined with single spaces, so calle A, altura 120 and piso 2 give "A 120 2". An empty
		// piso leaves a trailing space.
		viewHolder.direccion.setText(cont.getCalle()+" "+cont.getAltura()+" "+cont.getPiso());
		// A new listener is attached on every bind, so a recycled row reports its current
		// position, not the one it was created for.
		viewHolder.btnEliminar.setOnClickListener(new CustomOnClickListener(callback,position));
		// An unfocusable button in the row lets the row itself still receive the list's item
		// clicks.
		viewHolder.btnEliminar.setFocusable(false);

		return convertView;
	}

	public int getCount() {
		return mensajesList.size();
	}

	public Object getItem(int position) {
		return mensajesList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id. Callers take the database id from the list item.
		return position;
	}

	static class MensajeViewHolder {
		TextView detalle;
		TextView direccion;
		ImageButton btnEliminar;
	}
}
