/*
 * Shows the favorites stored in DbFavoritos as a list. Tapping a row passes that favorite's
 * database id to the listener given through setFavoritoListener, which must be set before any tap.
 * A row's delete button reaches OnCustomClick, which deletes the record and rebuilds the list from
 * the database.
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.DbFavoritos;
import ar.com.ixmerix.taxivoy.db.Favoritos;

import java.util.ArrayList;

public class FavoritosLista extends AbstractFragment implements AdapterView.OnItemClickListener, OnCustomClickListener{	
	private FavoritoListaListener favoritoListener;
	public final static String TAG = "FavoritosLista";
	/**
	 * Loaded by actualizar. List positions index into it, so it is replaced together with the
	 * adapter.
	 */
	ArrayList<Favoritos> list;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public void setFavoritoListener(FavoritoListaListener listener){
		favoritoListener=listener;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favoritos_lista, container, false);
		actualizar(view);
		return view;
	}
	private void actualizar(View view){
		DbFavoritos db = new DbFavoritos();
		list=db.getFavoritos();

		ListView mylistview= (ListView) view.findViewById(R.id.favoritosListViewMain);
		FavoritosAdapter mensajeAdapter = new FavoritosAdapter(getActivity(), list,this);
		mylistview.setOnItemClickListener(this);
		mylistview.setAdapter(mensajeAdapter);
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		int id=list.get(position).getId();		
		favoritoListener.onFavoritoVer(id);
	}
	@Override
	public void OnCustomClick(View aView, int position) {
		if (aView.getId()==R.id.favoritosBtnEliminar) {
			DbFavoritos dbh = new DbFavoritos();
			Favoritos vh = list.get(position);
			dbh.borrar(vh.getId());			
			// Reloads from the database and installs a new adapter instead of removing the row in
			// place, so list and positions stay in step.
			actualizar(getView());
		}		
	}
}
