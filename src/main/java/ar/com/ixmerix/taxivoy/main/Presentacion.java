package ar.com.ixmerix.taxivoy.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.Configuracion;

/**
 * Pantalla de Presentacion en la que se muestra el logo durante un determinado tiempo antes de abrir la pantalla principal
 * @category TaxiVoy Android
 * @package ar.com.ixmerix.taxivoy
 *
 */
public class Presentacion extends Activity {
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);

		//Eliminar título de la ventana.
	   	requestWindowFeature(Window.FEATURE_NO_TITLE);

		//Si es EnTaxi mostrar el layout de entaxi
		if (StartApplication.getConfiguracion().getInt("idAplicacion")==Configuracion.ID_APLICACION_ENTAXI) {
			setContentView(R.layout.presentacion_entaxi);
		}else {
	   		setContentView(R.layout.presentacion);
		}
		//Personalizar el titulo
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (StartApplication.getConfiguracion().getInt("idAplicacion")==Configuracion.ID_APLICACION_ENTAXI) {
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_custom_entaxi);
			} else {
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_custom);
			}
		}

		handler = new Handler();

		(new IniciarAplicacion()).start();
	}

	public void iniciarStart(){
		Intent intent =   new Intent(this, Start.class);
		startActivity(intent);
		finish();
	}

	/*
	 * El hilo espera un tiempo para dar tiempo a la pantalla a cargarse
	 */
	private class IniciarAplicacion extends Thread {
         /**
          * run() is synchronized so that it holds this thread's monitor, which wait(2000)
          * requires; any interruption is swallowed and the timer simply ends early.
          */
         public synchronized void run() {

        	 Start.log(Presentacion.this, "IniciarAplicacion", "Antes del wait");
              try {
            	  this.wait(2000);
              } catch (Exception e) {}
            // Start is launched from the handler created in onCreate, so the activity is started
            // on the main thread rather than the timer thread.
            handler.post(new Runnable() {

               public void run() {
                  try {
               	   Start.log(Presentacion.this, "IniciarAplicacion", "iniciarStart()");
                     // si el usuario cerró la presentación durante la espera no se abre nada
                     if (!isFinishing())
                        iniciarStart();
                  } catch (Exception e) {
               	   Start.log("IniciarAplicacion.Handler.post=",e);
                  }
               }
            });
         }
      }

}
