/*
 * Keeps polling the server for the state of one trip until it ends, running as a foreground
 * service. onStartCommand reads the trip id and starts a ConsultarViajes thread that, every espera
 * milliseconds, starts ViajeConsultarServiceIntent to fetch the state. That service broadcasts the
 * reply, which the receiver registered here parses. On a change of state the receiver updates the
 * stored trip history, adjusts the polling interval and posts a status notification; it also
 * forwards each reply to the screen while that is in the foreground. A T, ? or C state clears
 * seguirBuscando, which ends the thread, sends a final T result and stops the service.
 */
package ar.com.ixmerix.taxivoy.servicios;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.db.DbViajesHistorial;
import ar.com.ixmerix.taxivoy.db.ViajesHistorial;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.utiles.Sonido;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ViajeConsultar extends Service {

	/**
	 * Extra key under which the raw JSON reply is forwarded in NOTIFICATION broadcasts.
	 */
	public static final String RESULTADO = "ViajeConsultar.Resultado";
	/**
	 * Action of the broadcasts this service sends to the screen: the forwarded replies and the
	 * final T result.
	 */
	public static final String NOTIFICATION = "ar.com.ixmerix.taxivoy.servicios.ViajeConsultar";
	/**
	 * Extra key for the trip id; it is read from the start intent and added to each outgoing
	 * broadcast.
	 */
	public static final String ID_VIAJE = "ViajeConsultar.IdViaje";

	/**
	 * Intent for ViajeConsultarServiceIntent, built on the first loop pass and reused for every
	 * later query.
	 */
	private Intent viaje;
    private long idViaje;
    /**
     * Created in onStartCommand on the main thread; the polling thread posts its toast through it,
     * since a Toast needs a looper thread.
     */
    private Handler handler;
    private ConsultarViajes consultarViajes;
    
    /**
     * Returned from onBind so a bound client can call getIdViaje, notificar and setSeguirBuscando
     * on this instance.
     */
    private final IBinder mBinder = new ViajeConsultarBinder();
    public class ViajeConsultarBinder extends Binder {
    	public ViajeConsultar getService(){
    		return ViajeConsultar.this;
    	}
    }
    
    /**
     * Last state seen from the server, starting at P. A reply only updates the history and the
     * notification texts when its EstadoViaje differs from this.
     */
    private String estadoViaje="P";
    /**
     * Loop condition of the polling thread; the receiver sets it to false on T, ? or C, and a
     * bound client can also set it.
     */
    private boolean seguirBuscando=true;
    /**
     * Two separate ids keep the foreground notification and the status alerts from replacing each
     * other.
     */
    private final int NotificationID = 548987;
    private final int NotificationEstadoID = 548989;
    private final String TAG="servicios.ViajeConsultar";

    private Sonido rsonido=new Sonido(); 
    /**
     * Milliseconds the polling thread waits between queries; it rises to 20000 once a car is
     * assigned (state A or I).
     */
    private int espera=10000;
    private String contentTitle="";
    private String contentText="";
    /**
     * Count of consecutive RED replies; each OK reply resets it, and so does the third RED after
     * it raises the error notification.
     */
    private int erroresServidor=0;
    /**
     * Static, so it outlives this service instance: the last text shown in a status alert, used to
     * avoid repeating the same alert.
     */
    public static String contentTextAnterior ="";
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		handler=new Handler();
		// Listens for the replies that ViajeConsultarServiceIntent broadcasts under its
		// NOTIFICATION action; onDestroy unregisters it.
		registerReceiver(receiver, new IntentFilter("ar.com.ixmerix.taxivoy.ViajeConsultarService"));

		// Without a trip id no polling thread is started.
		if (intent != null && intent.getExtras() != null 
				&& intent.getExtras().containsKey(ID_VIAJE) ) {
			idViaje = intent.getExtras().getLong(ID_VIAJE);
			
			consultarViajes = new ConsultarViajes();
			consultarViajes.start();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	
	
    public long getIdViaje() {
		return idViaje;
	}

	/**
	 * Wakes the waiting polling thread so it queries at once, or starts a new thread if none is
	 * running.
	 */
	public void notificar() {
		if (consultarViajes != null &&  consultarViajes.isAlive()) {
			consultarViajes.notificar();
		}else {
			consultarViajes = new ConsultarViajes();
			consultarViajes.start();
		}
	}

	public boolean isSeguirBuscando() {
		return seguirBuscando;
	}

	public void setSeguirBuscando(boolean seguirBuscando) {
		this.seguirBuscando = seguirBuscando;
	}

	/**
	 * run holds this thread's monitor, and wait(espera) releases it, so the synchronized notificar
	 * can take the monitor and notify to cut the wait short.
	 */
	private class ConsultarViajes extends Thread{
		
		public synchronized void notificar(){
			notify();
		}

		@Override
		public synchronized void run() {
			// The service stays in the foreground for the whole polling period; stopForeground at
			// the end removes that notification.
			startNotificationForeground("Taxivoy", "Conectado");
			
			while (isSeguirBuscando()) {
				// From the second pass on, stops the previous ViajeConsultarServiceIntent before
				// starting it again with the same intent.
				if (viaje != null) 
					stopService(viaje);
				else {
					viaje=new Intent(ViajeConsultar.this,ViajeConsultarServiceIntent.class);

					viaje.putExtra("idViaje", idViaje);
					 
					// En desarrollo avisa la primera consulta al servidor
					Configuracion conf = StartApplication.getConfiguracion();
					if (isActivityRunning() && conf.getBoolean("desarrollo")) 
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ViajeConsultar.this, "Consultando Servidor", Toast.LENGTH_SHORT).show();							
							}
						});
				}

				startService(viaje);
				
				// Skips the wait once the search has already been ended, so the loop exits at
				// once.
				if (isSeguirBuscando()) {
					try{
						// Any exception, including an interrupt, is ignored, and the loop
						// re-checks seguirBuscando.
						wait(espera);
					}catch (Exception e){}
				}
			}

  		
			// After the loop, the screen gets a synthetic final reply with EstadoViaje T for this
			// trip, in the same JSON shape the server returns.
			Intent intentB = new Intent(NOTIFICATION);
			String datos = "{\"Status\":\"OK\",\"NroMovil\":\"0\",\"EstadoViaje\":\"T\",\"NroPatente\":\"\",\"IdViaje\":\""
					+idViaje+"\",\"NombreConductor\":\"\",\"ModeloMovil\":\"\",\"LatitudActual\":\"\",\"LongitudActual\":\"\"}";
			intentB.putExtra(RESULTADO, datos);
			intentB.putExtra(ID_VIAJE,idViaje);
			sendBroadcast(intentB);

			stopForeground(true);
			stopSelf();
		}
		
	}
    
	
    /**
     * Handles each reply from ViajeConsultarServiceIntent on the main thread; it shares espera,
     * seguirBuscando and the notification texts with the polling thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                boolean containsKey = bundle.containsKey(ViajeConsultarServiceIntent.RESULTADO);
                
				try {
                	if (containsKey){
       					String datos = bundle.getString(ViajeConsultarServiceIntent.RESULTADO);

       					Configuracion conf = StartApplication.getConfiguracion();
       					if (isActivityRunning() && conf.getBoolean("desarrollo")) 
       						Toast.makeText(ViajeConsultar.this, datos, Toast.LENGTH_LONG).show();
						
       					// A reply of zero or one character, such as the empty string pideRegistros
       					// returns when the request throws, is skipped.
       					if (datos.length()>1){
	           					JSONObject obj = new JSONObject(datos);
								// An OK reply resets the RED count. The title defaults to Mensaje,
								// so a new server Texto can still produce an alert when the state
								// is unchanged.
								if (obj.getString("Status").equals("OK")) {
									erroresServidor=0;
									String estado=obj.getString("EstadoViaje");
									String sonido="job_done";
									contentTitle="Mensaje";
									
									// Repeated polls with the same state skip this block and go
									// straight to the Texto check.
									if (!estadoViaje.equals(estado)) {
										estadoViaje=estado;
	
										Notification note = new Notification(R.drawable.taxivoy_icon_noti, "Taxivoy Alerta!", System.currentTimeMillis());
										
										note.ledARGB = 0x01; //Color del led 
										note.ledOnMS = 1000; //1 segundo encendido

										note.flags |= Notification.FLAG_SHOW_LIGHTS;
										
										// A car was assigned: its details go into the trip history
										// and polling slows to every 20 seconds.
										if (estado.equals("A") || estado.equals("I")){
											espera=20000;
											sonido="xylophone";
											String movil=obj.getString("NroMovil");
											contentTitle="Movil Asignado";
											String patente=obj.getString("NroPatente");
											String modelo=obj.getString("ModeloMovil");
											String Conductor=obj.getString("NombreConductor");
											contentText="Nro Movil:"+movil+", modelo:"+modelo+", patente:"+patente+",conductor:"+Conductor;
											
											DbViajesHistorial dbv= new DbViajesHistorial();
											ViajesHistorial vh= dbv.getViaje(idViaje);
											vh.setMovil(Integer.parseInt(movil));
											vh.setChofer(Conductor);
											vh.setPatente(patente);
											vh.setModelo(modelo);
											vh.setEstado("A");
											SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ITALY);
											long horaAsignado=0;
											try {
												// The server time has a T between date and time;
												// replacing it with a space lets the pattern parse
												// it. On a parse error the stored time stays 0.
												horaAsignado=parser.parse(obj.getString("FechaHoraAsignacion").replace('T', ' ')).getTime();
											} catch (ParseException e) {
												Start.log("ViajeConsultar.Estado(A).parse", e);
											}
											vh.setHoraAsignado(horaAsignado);
											dbv.actualizar(vh);
										
				 					    }else if (estado.equals("M")) {
											sonido="la_cucaracha";
				 					    	
				 					    	contentTitle="Movil en Puerta";
				 					    	contentText="Su móvil está en la puerta";
											DbViajesHistorial dbv= new DbViajesHistorial();
											ViajesHistorial vh= dbv.getViaje(idViaje);
											vh.setEstado("M");
											// The time at the door is the device's current time,
											// not a server value.
											vh.setHoraEnPuerta(new Date().getTime());
											dbv.actualizar(vh);
				 					    	
				 					    }else if (estado.equals("T") || estado.equals("?")){
											DbViajesHistorial dbv= new DbViajesHistorial();
											ViajesHistorial vh= dbv.getViaje(idViaje);
											vh.setEstado("T");
											dbv.actualizar(vh);
		
				 					    	setSeguirBuscando(false);
											contentTitle="Viaje Terminado";
				 					    	
				 					    }else if (estado.equals("C")){
				 					    	// The cancel text is only prepared while the screen is
				 					    	// not in the foreground; polling stops either way.
				 					    	if (! isActivityRunning()){
				 					    		contentTitle="Viaje Cancelado";
				 					    		if (obj.has("Texto") && obj.getString("Texto").length()>0)
				 					    			contentText=obj.getString("Texto");
				 					    		else 
				 					    			contentText="Viaje cancelado por el operador";
				 					    	}
				 					    	setSeguirBuscando(false);
											
				 					    }
									}
									
									//Si el servidor informa un texto, se muestra ese texto
									if (obj.has("Texto") && obj.getString("Texto").length()>0 && !isActivityRunning())
										contentText=obj.getString("Texto");
									
									// Example: when the state goes from P to M, the title Movil en
									// Puerta and its text differ from contentTextAnterior, so the
									// alert is posted. The next M poll leaves the text unchanged
									// and posts nothing.
									if (!contentTitle.equals("") && contentText.length()>0 && !contentText.equals(contentTextAnterior)){
										contentTextAnterior=contentText;
										startNotification(contentTitle, contentText, sonido);
									}
									
							} else if (obj.getString("Status").equals("RED")) {
								// Example: three RED replies in a row take the count to 1, 2 and
								// 3. At 3 it resets to 0 and, if the screen is not in the
								// foreground, an error notification is shown. An OK reply in
								// between restarts the count.
								erroresServidor++;
								if (erroresServidor>2){
									erroresServidor=0;
									if (! isActivityRunning()){
										NotificationError noti=new NotificationError(ViajeConsultar.this);
										noti.showNotification();
									}
									
								}
							}
								
								// Every parsed reply, whatever its Status, is passed on to the
								// screen with the trip id while the screen is in the foreground.
								if (isActivityRunning()) {
									Start.log("Mapa IsRunning");
									Intent intentB = new Intent(NOTIFICATION);
									intentB.putExtra(RESULTADO, datos);
									intentB.putExtra(ID_VIAJE,idViaje);
									sendBroadcast(intentB);
									
								}
							}
					}
				} catch (JSONException e) {
					// Malformed JSON, or a missing field read with getString, ends the handling of
					// this reply at that point and is logged.
					Start.log("ViajeConsultar", e);
				}
            }
        }
	};


    /**
     * The foreground flag of Start decides between forwarding replies to the screen and showing
     * notifications.
     */
    private boolean isActivityRunning() {
    	return Start.isForeground();
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		Start.log(TAG+".onDestroy,seguirBuscando="+seguirBuscando);
		unregisterReceiver(receiver);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Start.log(TAG+".onLowMemory");
	}
  
	/**
	 * Lanza la notificacion del servicio en primer plano
	 */
	private void startNotificationForeground(String contentTitle,String contentText) {
		long when = System.currentTimeMillis();
		
		Notification note=new Notification(R.drawable.taxivoy_notification,"Taxivoy", when);
		
		// Tapping the ongoing notification opens Start, reusing it when it is already on top.
		Intent notificationIntent = new Intent(getApplicationContext(), Start.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
		
		note.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		
		note.icon=R.drawable.taxivoy_notification;
		
		startForeground(NotificationID, note);
	}
	
	/**
	 * Posts a status alert under NotificationEstadoID, plays the named sound and opens Start when
	 * tapped; FLAG_AUTO_CANCEL removes the alert on tap.
	 */
	private void startNotification(String contentTitle,String contentText, String sonido) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		
		Notification note=new Notification(R.drawable.taxivoy_icon_noti,"Taxivoy Alerta!", System.currentTimeMillis());
		
		note.ledARGB = 0x01; //Color del led 
		note.ledOnMS = 1000; //1 segundo encendido
		note.ledOffMS = 1000; //1 segundo apagado

		note.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		note.flags |= Notification.FLAG_SHOW_LIGHTS;
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		note.flags |= Notification.FLAG_HIGH_PRIORITY;

		rsonido.reproducir(this,sonido);
		
		Intent notificationIntent = new Intent(getApplicationContext(), Start.class);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        
        note.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
        
		note.icon=R.drawable.taxivoy_icon_noti;
		
		mNotificationManager.notify(NotificationEstadoID, note);
	}
	


}
