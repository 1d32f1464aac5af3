/*
 * Base activity for screens built from support fragments. onCreate makes a Handler on the UI
 * thread, and the progress setters post through it so other threads can call them. showDialog
 * keeps a single text dialog tagged "dialog".
 */
package ar.com.ixmerix.taxivoy.pantallas;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import ar.com.ixmerix.taxivoy.main.Start;

public abstract class AbstractFragmentActivity extends ActionBarActivity{
	private Handler handler;

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     handler = new Handler();
	 }
	
	public void setProgressBarVisible(final boolean visible) {
		// Posting runs the change on the thread that ran onCreate, so this must only be called
		// after onCreate has created the handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AbstractFragmentActivity.this.setSupportProgressBarVisibility(visible);
			}
		});
	}
	public void setProgreso(final int progreso){
		handler.post(new Runnable() {
			@Override
			public void run() {
				AbstractFragmentActivity.this.setSupportProgress(progreso);
			}
		});
	}

	public void showDialog(String text) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		// Removing any earlier dialog in the same transaction that adds the new one leaves one
		// fragment tagged "dialog".
		if (prev != null) {
			Start.log("prev is not null");
		    ft.remove(prev);
		}
		ft.addToBackStack(null);

		Bundle b = new Bundle();
		b.putString("MyDialogFragmentText", text);  
		
		// Create and show the dialog.
		DialogFragment newFragment = new DialogFragmentComun();
		newFragment.setArguments(b);
		newFragment.show(ft, "dialog");
		// Runs the committed show right away, so the dialog is attached before this method
		// returns.
		getSupportFragmentManager().executePendingTransactions();
	}

	public abstract void actualizar(int pos);
}
