/*
 * Main screen of the taxi-request app: it picks the first screen from Google Play availability and
 * the stored user, password and token, then swaps fragments into the content frame and the bottom
 * bar as the user moves around. Trip work is handed to services through intents (address
 * validation, sending, polling, cancelling, login revalidation), and their answers come back
 * through one BroadcastReceiver that branches on which result key the extras carry. The shared
 * state is idViajeActual (0 means no active trip), estadoAnterior, the domicilio snapshot taken
 * before sending, and the static foreground flag that decides whether results are handled now or
 * queued until onResume. Static helpers also create the SQLite tables and append log lines to a
 * file on external storage.
 */
package ar.com.ixmerix.taxivoy.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import ar.com.ixmerix.taxivoy.R;
import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.db.DbViajesHistorial;
import ar.com.ixmerix.taxivoy.db.Favoritos;
import ar.com.ixmerix.taxivoy.db.ViajesHistorial;
import ar.com.ixmerix.taxivoy.pantallas.AbstractFragmentActivity;
import ar.com.ixmerix.taxivoy.pantallas.Ayuda;
import ar.com.ixmerix.taxivoy.pantallas.AyudaListener;
import ar.com.ixmerix.taxivoy.pantallas.BarraAbajoBotonesClickListener;
import ar.com.ixmerix.taxivoy.pantallas.BarraAbajoFragment;
import ar.com.ixmerix.taxivoy.pantallas.BarraDireccionBotonesClickListener;
import ar.com.ixmerix.taxivoy.pantallas.BarraDireccionFragment;
import ar.com.ixmerix.taxivoy.pantallas.BarraViajeBotonesClickListener;
import ar.com.ixmerix.taxivoy.pantallas.BarraViajeFragment;
import ar.com.ixmerix.taxivoy.pantallas.DireccionDialogFragmentListener;
import ar.com.ixmerix.taxivoy.pantallas.DireccionFragment;
import ar.com.ixmerix.taxivoy.pantallas.FavoritoListaListener;
import ar.com.ixmerix.taxivoy.pantallas.FavoritosLista;
import ar.com.ixmerix.taxivoy.pantallas.FavoritosVer;
import ar.com.ixmerix.taxivoy.pantallas.Login;
import ar.com.ixmerix.taxivoy.pantallas.LoginListener;
import ar.com.ixmerix.taxivoy.pantallas.MapaFragment;
import ar.com.ixmerix.taxivoy.pantallas.MapaListener;
import ar.com.ixmerix.taxivoy.pantallas.MovilEnPuerta;
import ar.com.ixmerix.taxivoy.pantallas.MovilEnPuertaListener;
import ar.com.ixmerix.taxivoy.pantallas.NoRegistro;
import ar.com.ixmerix.taxivoy.pantallas.Registro;
import ar.com.ixmerix.taxivoy.pantallas.ViajeGuardadoDialog;
import ar.com.ixmerix.taxivoy.pantallas.ViajeGuardadoDialogListener;
import ar.com.ixmerix.taxivoy.pantallas.ViajesHistoricoLista;
import ar.com.ixmerix.taxivoy.pantallas.ViajesHistoricoListaListener;
import ar.com.ixmerix.taxivoy.pantallas.ViajesHistoricoVer;
import ar.com.ixmerix.taxivoy.pantallas.ViajesHistoricoVerListener;
import ar.com.ixmerix.taxivoy.pantallas.WaitDialogFragment;
import ar.com.ixmerix.taxivoy.pantallas.YesNoDialogFragment;
import ar.com.ixmerix.taxivoy.pantallas.YesNoDialogFragmentListener;
import ar.com.ixmerix.taxivoy.servicios.GpsServicio;
import ar.com.ixmerix.taxivoy.servicios.GpsServicioListener;
import ar.com.ixmerix.taxivoy.servicios.ValidaDireccion;
import ar.com.ixmerix.taxivoy.servicios.ValidaLogin;
import ar.com.ixmerix.taxivoy.servicios.ViajeCancelar;
import ar.com.ixmerix.taxivoy.servicios.ViajeConsultar;
import ar.com.ixmerix.taxivoy.servicios.ViajeEnviar;
import ar.com.ixmerix.taxivoy.utiles.AuthTokenGuardar;
import ar.com.ixmerix.taxivoy.utiles.Fecha;
import ar.com.ixmerix.taxivoy.utiles.Sonido;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each implemented listener lets a fragment, dialog or service call back into this activity, so
 * screen changes and trip state are all decided here rather than in the fragments.
 */
public class Start extends AbstractFragmentActivity  implements BarraDireccionBotonesClickListener,MapaListener,DireccionDialogFragmentListener,
       	BarraViajeBotonesClickListener, BarraAbajoBotonesClickListener,
       	ViajeGuardadoDialogListener,MovilEnPuertaListener,GpsServicioListener,
       	YesNoDialogFragmentListener,ViajesHistoricoListaListener,ViajesHistoricoVerListener,FavoritoListaListener,LoginListener,AyudaListener{

	public static final String TAG="Start";
	/**
	 * Set in onCreate from FLAG_DEBUGGABLE; the log helpers print to the console when true and
	 * append to the external-storage file when false.
	 */
	public static boolean isDebuggable=false;
	/**
	 * Appended directly to the external storage directory path, so the file sits at the root of
	 * that directory.
	 */
	private static final String archivoLog="/ar.com.ixmerix.taxivoy.log";
    /**
     * Extras key read in onCreate: PANTALLA_REGISTRO opens Registro, and any other value under
     * this key opens Login.
     */
    public static final String PANTALLA="Pantalla";
    public static final int PANTALLA_REGISTRO=1;
    public static final int PANTALLA_LOGIN=2;
    /**
     * Bottom-bar kinds understood by onBarraAbajoChanged; ultimaBarra only ever records DIRECCION
     * or VIAJE, so MENU is never restored by onBackClickListener.
     */
    public static final int BARRA_ABAJO_DIRECCION=0;
    public static final int BARRA_ABAJO_MENU=1;
    public static final int BARRA_ABAJO_VIAJE=2;    
	ListView lv;
	private PopupWindow taxiPopUp;
	/**
	 * Last address reported by the map through onPositionChanged; onTaxiClickListener uses it to
	 * prefill the address form.
	 */
	private int altura=0;
	private String calle="";
	/**
	 * Id of the trip being followed; 0 means none, and isPedirViaje refuses a new request while it
	 * is non-zero.
	 */
	private long idViajeActual=0;
	private int ultimaBarra=BARRA_ABAJO_DIRECCION;
	/**
	 * Last trip state already acted on, so repeated polls with the same state don't repeat the
	 * toast, the door dialog or the cancel handling; a newly sent trip resets it to "".
	 */
	private String estadoAnterior="";
	/**
	 * Wait dialog currently on screen; each receiver branch dismisses it when its result arrives,
	 * but only while in the foreground.
	 */
	private WaitDialogFragment dialogWaitViaje;
	/**
	 * Snapshot of the address being requested, filled by enviarViaje and read back when the
	 * ViajeEnviar result arrives to build the history row and the bar text.
	 */
	private String domicilioCalle="";
	private int domicilioAltura;
	private String domicilioDetalle="";
	private String domicilioPiso="";
	private String domicilioFecha="";
	private static boolean conectado=false;
	private static int HttpThreadTotal=0;
	/**
	 * Defaults until the map reports a position; onPositionChanged overwrites all three, with
	 * empty strings when called with empty values.
	 */
	private String localidad="Rosario";
	private	String pais="Argentina";
	private	String provincia="Santa Fe";
	private GpsServicio gpsService;
	/**
	 * Static so the static isForeground can read it; set true in onResume and false in onPause.
	 */
	private static boolean foreground=false;
	public static boolean panico=false;
    /**
     * Returns the constant 1 regardless of any device state.
     */
    public static int getSeñal(){
    	return 1;
    }
	public void actualizar(){
    }
    protected String getDescripcion(){
    	return "Inicio";
    }
    /**
     * Dialogs requested while the activity is not in the foreground are dropped, not queued,
     * unlike broadcast results which are stored in resultadosPendientes.
     */
    @Override
	public void showDialog(String text){
		if(isForeground()){
			super.showDialog(text);
		}
	}

    /**
     * Reference to the polling service, set in onServiceConnected; the two flags below guard the
     * unbind calls, because unbindService on a connection that is not bound throws
     * IllegalArgumentException.
     */
    private	ViajeConsultar viajeConsultarServicio;
    private boolean isBindConsultarViajes=false;
    private boolean isBindGps=false;

    /**
     * Accuracy in meters of the last GPS fix; starts at -1 so onPositionChanged can't release the
     * GPS before any fix has arrived.
     */
    private float precision=-1;
    
    /**
     * Shows the retry message and plays the "job_done" sound through Sonido.
     */
    private void errorDeConexion(){
    	showDialog("Error en la conexión, reintentando...");
    	reproducirSonido.reproducir(this,"job_done");
    }
    /**
     * Ids handed to YesNoDialogFragment and returned in onYesButtonClicked to tell which question
     * was answered.
     */
    private final int DIALOG_SALIR_APLICACION_ID=1;
	private final int DIALOG_CANCELAR_VIAJE_ID=2;
	private Sonido reproducirSonido=new Sonido();
    /**
     * onLocationChange ignores fixes while this is false; it is set before the bind actually
     * completes.
     */
    private boolean gpsConectado=false;
    /**
     * Consecutive "RED" poll statuses; reset by any "OK" poll.
     */
    private int erroresConexion=0;
	/**
	 * Unregisters the receiver that onCreate and later calls registered with several filters.
	 */
	@Override
	public void onDestroy(){
		 super.onDestroy();
		 unregisterReceiver(receiver);
		 log("STart.onDestroy()");
	}
	@Override
	public boolean onCreatePanelMenu(int featureid, Menu menu){
		return true;
	}
    /**
     * requestWindowFeature must run before setContentView, because Android rejects window features
     * requested after the content is set.
     */
    @Override
	 public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	   	requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The layout depends on the configured idAplicacion; only ID_APLICACION_ENTAXI gets
			// the alternate layout and title bar.
			if(StartApplication.getConfiguracion().getInt("idAplicacion")==Configuracion.ID_APLICACION_ENTAXI){
		    	setContentView(R.layout.main_entaxi);
		   	}else{
		   		setContentView(R.layout.main);
		   	}
	    if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1){
			if(StartApplication.getConfiguracion().getInt("idAplicacion")==Configuracion.ID_APLICACION_ENTAXI){
				getWindow().setFeatureInt(
				 Window.FEATURE_CUSTOM_TITLE,R.layout.title_bar_custom_entaxi);
			}else{
				getWindow().setFeatureInt(
				 Window.FEATURE_CUSTOM_TITLE,R.layout.title_bar_custom);
			}
	    }
	    // Creates the tables before anything below reads or writes the database; the statements
	    // use "if not exists", so repeating this on each onCreate does no harm.
	    crearTablas();
	    isDebuggable=0!=(getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE);
	    Configuracion conf=StartApplication.getConfiguracion();
	    String imei=conf.getString("IMEI");
	    String telefono=conf.getString("telefonoSim");
	    // The device identifier is obtained once and cached in the configuration; later launches
	    // skip this block because IMEI is no longer empty.
	    if(TextUtils.isEmpty(imei)){
		    try{
	    		TelephonyManager tel=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    		// Phones use the device id and the line number ("0" when the SIM reports none);
	    		// devices without telephony fall back to the Wi-Fi MAC address.
	    		if(tel!=null&&tel.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE){
			    	imei=tel.getDeviceId();
			    	if(TextUtils.isEmpty(tel.getLine1Number())){
						 telefono="0";
					 }else{
						 telefono=tel.getLine1Number();
					 }
	    		}else{
	    			WifiManager myWifiManager=(WifiManager)getSystemService(Context.WIFI_SERVICE);
	            	WifiInfo myNetInfo=myWifiManager.getConnectionInfo();
	            	imei=myNetInfo.getMacAddress();
	    		}
	    		// Both values are saved inside the try, so if any call above throws, nothing is
	    		// stored and the lookup is retried on the next launch.
	    		conf.setString("IMEI",imei);
	    		conf.setString("telefonoSim",telefono);
		    }catch(Exception e){
		        log("Start.telephony",e);
		    }
	    }
	    // On API levels above GINGERBREAD_MR1 the title buttons live in the layout: back goes
	    // through cerrarAplicacion, and the logo toggles the GPS binding.
	    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1){
	       ImageButton btnVolver=(ImageButton)findViewById(R.id.barraArribaVolver);
	       btnVolver.setOnClickListener(new View.OnClickListener(){
		       @Override
		       public void onClick(View parentView){
		            cerrarAplicacion();
		       }
	       });
	     ImageButton btnLogo=(ImageButton)findViewById(R.id.logoImage);
	     btnLogo.setOnClickListener(new View.OnClickListener(){
		     @Override
		     public void onClick(View parentView){
		    	if(isBindGps){
            		desconectarGps();	
            	}else{
            		conectarGps();	
            	}
		     }
	     });
	    }
	    Bundle extra=getIntent().getExtras();
	    // The flag is cleared after the rebuild, so a requested table reset runs only once.
	    if(conf.getBoolean("BorrarTablas")){
	       borrarTablas();
	       crearTablas();
	       conf.setBoolean("BorrarTablas",false);
	    }
	    // A PANTALLA extra opens Registro or Login in the content frame; iniciarStart below then
	    // commits its own replace of the same frame.
	    if(extra!=null&&extra.containsKey(PANTALLA)){
	       FragmentTransaction ft=getSupportFragmentManager()
			.beginTransaction();
           String tag;
           Fragment fragment;
           if(extra.getInt(PANTALLA)==PANTALLA_REGISTRO){
		      fragment=new Registro();
		      tag="Registro";
	       }else{
		      fragment=new Login();
		      tag="Login";
	       }
	       ft.replace(R.id.content_frame,fragment,tag);
	       ft.commit();
	    }
	    // Poll results from ViajeConsultar are received from here until onDestroy.
	    registerReceiver(receiver,new IntentFilter(ViajeConsultar.class.getName()));
	    iniciarStart();
	    
	 }
	/**
	 * Builds a popup with three shortcuts (map, favorites, history); each one replaces the content
	 * frame, adds a back-stack entry and then dismisses the popup.
	 */
	private void showStatusPopup(Activity context,Point p){
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout=inflater.inflate(R.layout.taxi_popup,null);
		taxiPopUp=new PopupWindow(context);
		taxiPopUp.setContentView(layout);
		taxiPopUp.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		taxiPopUp.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		taxiPopUp.setFocusable(true);
		LinearLayout btnMiUbicacion=(LinearLayout)layout.findViewById(R.id.popupTaxiBotonUbicacion);
		btnMiUbicacion.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
				MapaFragment fragment=new MapaFragment();
				String tag="MapaFragment";
				// The map entry uses its tag as the back-stack name, while the other two shortcuts
				// use null.
				ft.addToBackStack(tag);
				ft.replace(R.id.content_frame,fragment,tag);
				ft.commit();
				cerrarTaxiPopUp();
			}
		});
		LinearLayout btnFavoritos=(LinearLayout)layout.findViewById(R.id.popupTaxiBotonFavoritos);
		btnFavoritos.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Fragment fragment=new FavoritosLista();
				String tag="FavoritosLista";
				FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.content_frame,fragment,tag);
				ft.addToBackStack(null);
				ft.commit();
				cerrarTaxiPopUp();
			}
		});
		LinearLayout btnHistorial=(LinearLayout)layout.findViewById(R.id.popupTaxiBotonHistorial);
		btnHistorial.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				ViajesHistoricoLista fragment=new ViajesHistoricoLista();
				String tag="ViajesHistoricoLista";
				// Start.this is needed because this inside the anonymous listener is the click
				// listener, not the activity.
				fragment.setViajeHistoricoListener(Start.this);
				FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.content_frame,fragment,tag);
				ft.addToBackStack(null);
				ft.commit();
				cerrarTaxiPopUp();
			}
		});
		// Worked example: with p=(100,500) and a measured height of 150, the popup is placed at
		// x=80, y=500-(150+20)=330.
		int OFFSET_X=-20;
		int OFFSET_Y=20;
		// Measures the unattached layout so getMeasuredHeight returns a real value before the
		// popup is positioned.
		layout.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
		// el popup se muestra por encima del punto indicado
		taxiPopUp.showAtLocation(layout,Gravity.NO_GRAVITY,p.x+OFFSET_X,p.y-(layout.getMeasuredHeight()+OFFSET_Y));
	}
	/**
	 * Requires showStatusPopup to have created taxiPopUp first.
	 */
	private void cerrarTaxiPopUp(){
		taxiPopUp.dismiss();
	}
	/**
	 * Shows the first screen, then, if the GPS provider is off, offers the location settings; "No"
	 * runs irAMapa once more.
	 */
	public void iniciarStart(){
		irAMapa();
		boolean enabled=((LocationManager)getSystemService(Context.LOCATION_SERVICE))
	      .isProviderEnabled(LocationManager.GPS_PROVIDER);
	   	if(!enabled){
	      	DialogInterface.OnClickListener dialogClickListener=new DialogInterface.OnClickListener(){
	          @Override
	          public void onClick(DialogInterface dialog,int which){
	          	switch (which){
		              case DialogInterface.BUTTON_POSITIVE:
	    	    		  Intent inte=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    			  startActivity(inte);
		                   break;
		              case DialogInterface.BUTTON_NEGATIVE:
		            	  irAMapa();
		                   break;
		          }
	          }
	      };
	      AlertDialog.Builder builder=new AlertDialog.Builder(this);
	      builder.setMessage("El posicionamiento se encuentra deshabilitado, desea activarlo?").setPositiveButton("Si", dialogClickListener)
	          .setNegativeButton("No", dialogClickListener).show();
		}
	}
		/**
		 * Decides the first screen: without Google Play services only an alert is shown; without
		 * user or password NoRegistro; with credentials but no token, Registro asked to validate
		 * the login; otherwise the map with the address bar.
		 */
		private void irAMapa(){
			Fragment fragment=null;String tag="";String usuario="";String password="";String token="";
			Configuracion conf=new Configuracion(this);
			usuario=conf.getString("usuario");
		    password=conf.getString("contraseña");
		    token=conf.getString("authtoken");
		    if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)==ConnectionResult.SUCCESS){
		    	// length() is called directly on the stored values, so Configuracion.getString
		    	// must return non-null strings here.
		    	if(usuario.length()>0&&password.length()>0){
		    		if(token.length()>0){
		    			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		        	    fragment=new MapaFragment();
		        	    tag="MapaFragment";
		        	    log(this,"IniciarStart","Mapa");
		        	    long ahora=(new Date()).getTime();
			    		try{
			    			// revalida el token si tiene más de seis días
			    			if((conf.getLong("fechatoken")+259200000*2)<ahora){
			    				registerReceiver(receiver,new IntentFilter(ValidaLogin.class.getName()));
			    				Intent intent=new Intent(this,ValidaLogin.class);
			    				intent.putExtra("ValidaLogin.Usuario",usuario);
			        	        intent.putExtra("ValidaLogin.Contraseña",password);
			    				startService(intent);
			    			}
			    		}catch(Exception e){ 
			    			log("fechaString="+conf.getString("fechatoken"));
			    		}
		        	    	// The bottom bar and the map go in separate transactions; the address
		        	    	// bar is requested before the map fragment is committed.
		        	    	onBarraAbajoChanged(BARRA_ABAJO_DIRECCION);
		        	    	ft.replace(R.id.content_frame, fragment, tag);
		        	    	ft.commit();
		    		}else{
		    			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		    			tag="Registro";
		    			fragment=new Registro();
		    			Bundle b=new Bundle();
		    			b.putBoolean("Registro.ValidarLogin",true);
		    			fragment.setArguments(b);
		    			log(this,"IniciarStart","Registro-ValidarLogin");
		    			ft.replace(R.id.content_frame, fragment, tag);
			        	ft.commit();
		    		}
		    	}else{
		    		tag="NoRegistro";
				    fragment=new NoRegistro();
				    FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
				    ft.replace(R.id.content_frame, fragment, tag);
			        ft.commit();
		    	}
		    }
		    else{
		    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
		    	builder.setMessage("Ocurrió un problema con google play, por favor ingrese a google play y actualice a la última versión").show();
		    }
		}
	    /**
	     * Intents received while not in the foreground, replayed in arrival order by onResume.
	     */
	    private ArrayList<Intent> resultadosPendientes=new ArrayList<Intent>();
	    /**
	     * One receiver for all services; the branch is chosen by the first key found in the
	     * extras, in the order ValidaLogin, ViajeConsultar, ValidaDireccion, ViajeEnviar,
	     * ViajeCancelar.
	     */
	    private BroadcastReceiver receiver=new BroadcastReceiver(){
	         @SuppressWarnings("deprecation")
			@Override
	         public void onReceive(Context context,Intent intent){
	             // en segundo plano no se puede cambiar de pantalla: se atiende al volver (onResume)
	             if(!isForeground()){
	            	 resultadosPendientes.add(intent);
	            	 return;
	             }
	             Bundle bundle=intent.getExtras();
	             // A token that AuthTokenGuardar can't save only shows a message; the current
	             // screen is kept.
	             if(bundle!=null&&bundle.containsKey("ValidaLogin.Resultado")){
	            	String resultado=bundle.getString("ValidaLogin.Resultado");
		            AuthTokenGuardar auth=new AuthTokenGuardar(resultado);
		            if(!auth.guardar()){
		        	   showDialog("No se pudo validar la sesión");
		        	}
	             }else if(bundle!=null&&bundle.containsKey("ViajeConsultar.Resultado")){
		    		String resultado=bundle.getString("ViajeConsultar.Resultado");
		    		try{
		    			JSONObject obj=new JSONObject(resultado);
		    			boolean cancelado=false;
		    			if(obj.getString("Status").equals("OK")){
		    				erroresConexion=0;
		    				String movil=obj.getString("NroMovil");
		    				String estado=obj.getString("EstadoViaje");
		    				// Taxi details are handled only when a vehicle number is present and
		    				// the state is not "P"; empty coordinate strings become 0 instead of
		    				// failing getDouble.
		    				if(!movil.equals("")&&!estado.equals("P")){
		    					double latitud=0;
		    					if(obj.getString("LatitudActual").length()>0){
		    						latitud=obj.getDouble("LatitudActual");
		    					}
		    					double longitud=0;
		    					if(obj.getString("LongitudActual").length()>0){
		    						longitud=obj.getDouble("LongitudActual");
		    					}
		    					String patente="";
		    					if(obj.has("NroPatente")){
		    						patente=obj.getString("NroPatente");
		    					}
		    					String modelo="";
		    					if(obj.has("ModeloMovil")){
		    						modelo=obj.getString("ModeloMovil");
		    					}
		    					String conductor="";
		    					if(obj.has("NombreConductor")){
		    						conductor=obj.getString("NombreConductor");
		    					}
		    					LatLng point=new LatLng(latitud,longitud);
		    					// The trip id comes from the broadcast itself, so the activity
		    					// follows whichever trip the service is polling.
		    					idViajeActual=bundle.getLong("ViajeConsultar.IdViaje");
		    					long distancia=0;
		    					MapaFragment frag=(MapaFragment)getSupportFragmentManager().findFragmentByTag("MapaFragment");
		    					// Distance is in meters between the taxi and the map's current
		    					// position, truncated to a long, for example 437.8 becomes 437;
		    					// with no map, or in state "T", it stays 0.
		    					if(frag!=null&&!estado.equals("T")){
		    					Location taxi=new Location("");
		    					taxi.setLatitude(point.latitude);
		    					taxi.setLongitude(point.longitude);
		    					Location cliente=new Location("");
		    					cliente.setLatitude(frag.getCurrentPosition().latitude);
		    					cliente.setLongitude(frag.getCurrentPosition().longitude);
		    					distancia=(long)taxi.distanceTo(cliente);
		    					setTaxiMarker(point,movil,patente,modelo,conductor);
			    				frag.animateCameraBounds(point);
			    				frag.animateSearchStop();
			    				}
		    					// The toast fires only on a change into "A" or "I"; storing the
		    					// state first keeps later polls with the same state quiet.
		    					if(isForeground()&&!estadoAnterior.equals(estado)&&(estado.equals("A")||estado.equals("I"))){
			    					estadoAnterior=estado;
			    					Toast.makeText(Start.this,"El Móvil "+movil+" está en camino a "+distancia+" metros",Toast.LENGTH_LONG).show();
			    				}
		    					// The bar text is refreshed on every poll, even when the state has
		    					// not changed.
		    					setBarraViajeText("El Móvil "+movil+" está en camino a "+distancia+" metros",null);
			    				// The door dialog opens once per change into "M", and only while
			    				// in the foreground.
			    				if(estado.equals("M")){
			    					if(isForeground()&&!estadoAnterior.equals(estado)){
				    					estadoAnterior=estado;
				    					movilEnPuerta();
				    				}
			    				}else if(estado.equals("T")||estado.equals("?")){
			    					if(dialogWaitViaje!=null&&isForeground()){
			    						dialogWaitViaje.dismiss();
			    					}
			    					if(frag!=null){
			    						frag.setViaje(false);
			    						frag.setTaxiMarker(null,"","","","");
			    						onBarraAbajoChanged(BARRA_ABAJO_DIRECCION);
			    						idViajeActual=0;
			    					}
			    				}
		    				}
			    			if(estado.equals("C")){
			    				cancelado=true;
			    			}
			    			String contentText="";
			    			if(obj.has("Texto")&&obj.getString("Texto").length()>0){
    							contentText=obj.getString("Texto");
    						}
    						// Server text is shown only when it differs from the static
    						// ViajeConsultar.contentTextAnterior, so the same text isn't repeated
    						// on every poll; that value is updated only when the text is actually
    						// shown.
    						if(contentText.length()>0&&!contentText.equals(ViajeConsultar.contentTextAnterior)&&isForeground()){
    							ViajeConsultar.contentTextAnterior=contentText;
    							showDialog(obj.getString("Texto"));
    							reproducirSonido.reproducir(Start.this,"job_done_corto");
    						}
			    		}else if(obj.getString("Status").equals("RED")){
			    			// Example: RED, RED leaves the count at 2 with no message; a third RED
			    			// makes it 3, which is above 2, so the message shows and the count
			    			// goes back to 0.
			    			erroresConexion++;
			    			if(erroresConexion>2){
		    					erroresConexion=0;
		    					errorDeConexion();
							}
			    		}else{
			    			showDialog("Ocurrió un error:"+obj.getString("Status"));
			    			cancelado=true;
			    		}
		    			// Cancellation is handled once: estadoAnterior becomes "C", so later
		    			// broadcasts with the same outcome skip this block, and cancelarViaje with
		    			// false cleans up locally without asking the server.
		    			if(cancelado&&!estadoAnterior.equals("C")){
		    				estadoAnterior="C";
		    				if(isForeground()){
		    					if(obj.has("Texto")&&obj.getString("Texto").length()>0){
			        				showDialog(obj.getString("Texto"));
		    					}else{
		    						showDialog("Viaje Cancelado!!!");
		    					}
		    				}
		    				long idViaje=bundle.getLong("ViajeConsultar.IdViaje");
		    				cancelarViaje(idViaje,false);
			    		}
		    		}catch(JSONException e){log(TAG,e);}
   	 	    	}
                else if(bundle!=null&&bundle.containsKey("ValidaDireccion.Resultado")){
		    		String resultado=bundle.getString("ValidaDireccion.Resultado");
		    		if(dialogWaitViaje!=null&&isForeground()){
						dialogWaitViaje.dismiss();
					}
		    		try{
		    			// Short answers are treated as failures; for example "{}" has length 2 and
		    			// shows the error message.
		    			if(resultado.length()>2){
		    				JSONObject obj=new JSONObject(resultado);
		    				if(obj.getString("Status").equals("RED")){
		    					errorDeConexion();
							}else if(!obj.getString("Latitud").equals("0")&&!obj.getString("Longitud").equals("0")){
		    				LatLng point=new LatLng(Double.parseDouble(obj.getString("Latitud")),Double.parseDouble(obj.getString("Longitud")));
		    				MapaFragment frag=(MapaFragment)getSupportFragmentManager().findFragmentByTag("MapaFragment");
		    				double latitud=0;
		    				double longitud=0;
		    				if(frag!=null){
		    				 // The validated point becomes the map marker, and the coordinates
		    				 // sent are then read back from the map; with no map they stay 0.
		    				 frag.setCurrentPositionMarker(point);
		    				 latitud=frag.getCurrentPosition().latitude;
		    				 longitud=frag.getCurrentPosition().longitude;
		    				}
		    				// The server's street name replaces the typed one, while number,
		    				// detail and floor come from the snapshot; enviarViaje overwrites that
		    				// snapshot again from vh.
		    				domicilioCalle=obj.getString("NombreCalle");
		    				ViajesHistorial vh=new ViajesHistorial();
		        			vh.setAltura(domicilioAltura);
		        			vh.setCalle(domicilioCalle);
		        			vh.setDetalle(domicilioDetalle);
		        			vh.setLatitud(latitud);
		        			vh.setLongitud(longitud);
		        			vh.setLocalidad(localidad);
		        			vh.setPais(pais);
		        			vh.setProvincia(provincia);
		        			vh.setPiso(domicilioPiso);
		        			enviarViaje(vh);
							}else{
								if(isForeground()){
									showDialog("No pudimos validar la Dirección, intente nuevamente");
								}
							}
		    			}else{
		    				if(isForeground()){
		    					showDialog("Ocurrió un error validando la dirección, intente nuevamente");
		    				}
		    			}
		    		}catch(Exception e){
				    	log("Start.onReceive.ValidaDireccion",e);
				    }
	             }else if(bundle!=null&&bundle.containsKey("ViajeEnviarResultado")){
			    	String resultado=bundle.getString("ViajeEnviarResultado");
			    	if(dialogWaitViaje!=null&&isForeground()){
						dialogWaitViaje.dismiss();
					}
			    	try{
			    		if(resultado.length()>2){
		    				JSONObject obj=new JSONObject(resultado);
		    				if(obj.getString("Status").equals("OK")){
			    				String mensaje;
			    				String mensajeBarra;
			    				String estado="P";
			    				// org.json returns the text "null" for a JSON null, so a missing,
			    				// empty or "null" vehicle number all mean state "P" (searching);
			    				// any other value means state "A".
			    				if(!obj.has("NroMovil")||obj.getString("NroMovil")==null||((obj.getString("NroMovil")!=null)&&(obj.getString("NroMovil").equals("")||obj.getString("NroMovil").equalsIgnoreCase("null")))){
			    					mensaje="Viaje guardado con éxito, buscando el móvil más cercano";
			    					mensajeBarra="Buscando el móvil más cercano";
			    				}else{
			    					mensaje="El Móvil "+obj.getString("NroMovil")+" está en camino";
			    					estado="A";
			    					mensajeBarra="El Móvil "+obj.getString("NroMovil")+" está en camino";
			    				}
			    				long idViaje=obj.getLong("IdViaje");
			    				idViajeActual=idViaje;
			    				// un viaje nuevo no arrastra el estado del anterior (p. ej. su "C")
			    				estadoAnterior="";
			    				// Polling is started before the history row is written, with the
			    				// id just returned by the server.
			    				consultarViaje(idViaje);
			    				double latitud=0;
			    				double longitud=0;
			    				MapaFragment frag=(MapaFragment)getSupportFragmentManager().findFragmentByTag("MapaFragment");
			    				if(frag!=null){
			    					latitud=frag.getCurrentPosition().latitude;
			    					longitud=frag.getCurrentPosition().longitude;
			    					// The search animation runs only while no vehicle has been
			    					// assigned yet.
			    					if(estado.equals("P")){
			    						frag.animateSearch(new LatLng(latitud,longitud));
			    					}
			    				}
			        			ViajesHistorial vh=new ViajesHistorial();
			        			vh.setAltura(domicilioAltura);
			        			vh.setCalle(domicilioCalle);
			        			vh.setChofer("");
			        			vh.setDetalle(domicilioDetalle);
			        			// Date is the time the answer arrived; coordinates are the map's
			        			// current position, or 0 with no map.
			        			vh.setFecha(new Date().getTime());
			        			vh.setPiso(domicilioPiso);
			        			vh.setLocalidad(localidad);
			        			vh.setProvincia(provincia);
			        			vh.setPais(pais);
			        			vh.setIdViaje(idViaje);
			        			vh.setLatitud(latitud);
			        			vh.setLongitud(longitud);
			        			vh.setEstado(estado);
			        			guardarViaje(vh);
			        			// Empty values clear the address bar and also reset localidad,
			        			// provincia and pais to empty until the map reports a new
			        			// position.
			        			onPositionChanged("",0,"","","");
			        			// The confirmation dialog needs the foreground, but the bar text
			        			// below is set either way.
			        			if(isForeground()){
			        				ViajeGuardadoDialog dg=new ViajeGuardadoDialog();
			        				Bundle bund=new Bundle();
			        				bund.putString("ViajeGuardadoDialogMensaje",mensaje);
			        				bund.putLong("ViajeGuardadoDialogIdViaje",idViaje);
			        				dg.setArguments(bund);
			        				dg.show(getSupportFragmentManager(),"DialogViajeGuardado");
			        			}
			        			setBarraViajeText(mensajeBarra,domicilioCalle+" "+domicilioAltura);
		    				}else{
		    					showDialog("Ocurrió un error, intente nuevamente");
		    				}
			    		}else{
			    			showDialog("Problemas de conexión, intente nuevamente");
			    		}
			    	}catch(JSONException e){log(TAG+".ViajeEnviar",e);}
	             }else if(bundle!=null&&bundle.containsKey("ViajeCancelarResultado")){
	            	 canceloViaje(idViajeActual);
	            	 if(dialogWaitViaje!=null&&isForeground()){
						dialogWaitViaje.dismiss();
					}
	            	 Toast.makeText(Start.this,"Viaje Cancelado",Toast.LENGTH_SHORT).show();
	             }
	         }
	    };
	    /**
	     * On bind the activity takes the trip id the service is already following, then asks it to
	     * notify, which refreshes the screen with its current state.
	     */
	    private ServiceConnection connectionViajeConsultar=new ServiceConnection(){
	    	@Override
	    	public void onServiceConnected(ComponentName className,IBinder service){
	            ViajeConsultar.ViajeConsultarBinder binder=(ViajeConsultar.ViajeConsultarBinder)service;
	            viajeConsultarServicio=binder.getService();
	            isBindConsultarViajes=true;
	            idViajeActual=viajeConsultarServicio.getIdViaje();
	            viajeConsultarServicio.notificar();
	        }
	        @Override
	        public void onServiceDisconnected(ComponentName arg0){
	        }
	     };
	    	
	    /**
	     * Registers the activity as location listener and replays the last known fix right away,
	     * so the map updates without waiting for a new one.
	     */
	    private ServiceConnection connectionGps=new ServiceConnection(){
	    	@Override
	    	public void onServiceConnected(ComponentName className,IBinder service){
	            GpsServicio.GpsBinder binder=(GpsServicio.GpsBinder)service;
	            gpsService=binder.getService();
	            gpsService.setOnLocationChangeListener(Start.this);
	            Location loc=gpsService.getLastLocation();
	            isBindGps=true;
	            if(loc!=null){
	            	onLocationChange(loc);
	            }
	        }
	        @Override
	        public void onServiceDisconnected(ComponentName arg0){
	        }
	     };
	    public static void borrarTablas(){
	    }
	    /**
	     * Builds both tables with "if not exists", which makes repeated calls harmless; rowid is
	     * declared explicitly as an autoincrement primary key in each.
	     */
	    public static void crearTablas(){
	    	SQLiteDatabase mDb=StartApplication.getDatabase();
	    	String viajesHistorial="create table if not exists viajes_historial (";
	    	viajesHistorial=viajesHistorial+"rowid INTEGER primary key autoincrement,";
	    	viajesHistorial=viajesHistorial+"idviaje INTEGER,fecha INTEGER,calle TEXT,altura INTEGER,movil INTEGER,";
	    	viajesHistorial=viajesHistorial+"chofer TEXT,piso TEXT,detalle TEXT,patente TEXT,modelo TEXT,horaasignado INTEGER,";
	    	viajesHistorial=viajesHistorial+"horaenpuerta INTEGER,latitud REAL,longitud REAL,localidad TEXT,provincia TEXT,";
	    	viajesHistorial=viajesHistorial+"pais TEXT,cancelado INTEGER,horatomado REAL,estado TEXT);";
	        mDb.execSQL(viajesHistorial);
	        String favoritos="create table if not exists favoritos (";
	        favoritos=favoritos+"rowid INTEGER primary key autoincrement,";
	        favoritos=favoritos+"fecha INTEGER,calle TEXT,altura INTEGER,piso TEXT,";
	        favoritos=favoritos+"detalle TEXT,latitud REAL,longitud REAL,localidad TEXT,";
	        favoritos=favoritos+"provincia TEXT,pais TEXT);";
	    	mDb.execSQL(favoritos);
	    }
	    /**
	     * When debuggable the trace goes to the console; otherwise a timestamp, the class label,
	     * the trace and a blank line are appended to the log file with CRLF endings. Any failure
	     * while writing is printed and never thrown to the caller.
	     */
	    public static void log(String clase,Exception e) {
	        try{
	        	if(isDebuggable){
		        	e.printStackTrace();
		        }else{
			        PrintWriter pw=new PrintWriter(new FileWriter(Environment.
	 	            getExternalStorageDirectory()+archivoLog,true));
	 		        pw.write(Fecha.getFechaActual(true)+"\r\n");
	 		        pw.write(clase+"\r\n");
	 		        e.printStackTrace(pw);
	 		        pw.write("\r\n");
	 		        pw.flush();
	 		        pw.close();
		        }
	        }catch(Exception ex){ex.printStackTrace();}
	    }
	    /**
	     * Same format as the overload above, but it accepts any Throwable.
	     */
	    public static void log(Context contexto,String clase,Throwable e) {
	        try{
	        	if(isDebuggable){
		        	e.printStackTrace();
		        }else{
			        PrintWriter pw=new PrintWriter(new FileWriter(Environment.
	 	            getExternalStorageDirectory()+archivoLog,true));
	 		        pw.write(Fecha.getFechaActual(true)+"\r\n");
	 		        pw.write(clase+"\r\n");
	 		        e.printStackTrace(pw);
	 		        pw.write("\r\n");
	 		        pw.flush();
	 		        pw.close();
		        }
	        }catch(Exception ex){ex.printStackTrace();}
	    }
	    /**
	     * When not debuggable, writes three lines (timestamp, class label, message) through
	     * logGuardar.
	     */
	    public static void log(Context contexto,String clase,String mensaje){
	        if(isDebuggable){
	        	System.out.println("Clase="+clase+",mensaje="+mensaje);
	        }else{
		        String[] lineas={Fecha.getFechaActual(true),clase,mensaje};
		        logGuardar(lineas);
		    }
	    }
	    
	    /**
	     * Static counter shared by all callers; each HttpThreadSumar must be paired with an
	     * HttpThreadRestar or the limit stays reached.
	     */
	    public static void HttpThreadRestar(){
	    	HttpThreadTotal--;
	    }
	    public static void HttpThreadSumar(){
	    	HttpThreadTotal++;
	    }
	    /**
	     * The limit is reached at the fourth counted thread, since the test is more than 3.
	     */
	    public static boolean HttpThreadLimite(){
	    	return HttpThreadTotal>3;
	    }
	    public static boolean getConectando(){
	    	return conectado;
	    }
	    public static void setConectando(boolean v){
	    	conectado=v;
	    }
	    /**
	     * When not debuggable, writes a timestamp line and the text through logGuardar.
	     */
	    public static void log(String texto){
	        if(isDebuggable){
	        	System.out.println("Log="+texto);
	        }else{
		        String[] lineas={Fecha.getFechaActual(true),texto};
		        logGuardar(lineas);
		    }
	    }
	    /**
	     * Appends each line with CRLF and a blank separator line; FileWriter is opened in append
	     * mode, so earlier entries are kept. IOException is swallowed so logging never breaks the
	     * caller.
	     */
	    private static void logGuardar(String[] lineas) {
	        try{
	 	        PrintWriter pw=new PrintWriter(new FileWriter(Environment.
	 	            getExternalStorageDirectory()+archivoLog,true));
	 	        for(int i=0;i<lineas.length;i++){
	 		        pw.write(lineas[i]+"\r\n");
	 	        }
	 	        pw.write("\r\n");
	 	        pw.flush();
	 	        pw.close();
	 	    }catch(IOException e){}
	    }
		@Override
		public void actualizar(int position){
		}
		
		/**
		 * Does nothing when the map fragment is missing; otherwise it needs a non-empty street and
		 * a number above 0, and takes the coordinates from the map's current position.
		 */
		@SuppressWarnings("deprecation")
		private void onBotonPedido(DireccionFragment dialog){
			MapaFragment frag=(MapaFragment)getSupportFragmentManager().findFragmentByTag("MapaFragment");
			if(frag!=null){
				if(dialog.getCalle()!=null&&!dialog.getCalle().equals("")&&
						   dialog.getAltura()>0){
		    		ViajesHistorial vh=new ViajesHistorial();
		    		vh.setAltura(dialog.getAltura());
		    		vh.setCalle(dialog.getCalle());
		    		vh.setDetalle(dialog.getDetalle());
		    		vh.setFechaDiferido(dialog.getFecha());
		    		vh.setLatitud(frag.getCurrentPosition().latitude);
		    		vh.setLongitud(frag.getCurrentPosition().longitude);
		    		vh.setLocalidad(localidad);
		    		vh.setPais(pais);
		    		vh.setProvincia(provincia);
		    		vh.setPiso(dialog.getPiso());
		    		enviarViaje(vh);
		    	}else{
		    		showDialog("Debe completar calle y altura");
		    	}
			}
		    
		}
		/**
		 * Returns true only when no trip is active; otherwise it shows why and returns false.
		 */
		private boolean isPedirViaje(){
			boolean v=true;
			if(idViajeActual!=0){
				showDialog("Debe terminar el viaje actual para poder pedir otro!!!");
				v=false;
			}
			return v;
		}
		/**
		 * Opens the address form only when no trip is active and no form with that tag is already
		 * there, so a double tap doesn't stack two forms; the GPS is released because the address
		 * is now typed by hand.
		 */
		@Override
		public void onTaxiClickListener(){
			if(isPedirViaje()){
				DireccionFragment frag=(DireccionFragment)getSupportFragmentManager().findFragmentByTag("DialogFragmentDireccion");
				if(frag==null){
					DireccionFragment dialogFrag=new DireccionFragment();
					Bundle bundle=new Bundle();
					// The bundle keys are passed as spelled here, prefilled with the last address
					// the map reported.
					bundle.putInt("DomcilioAltura",altura);
					bundle.putString("DomicilioCalle",calle);
					log("MapaDireccon.calle="+calle);
					dialogFrag.setArguments(bundle);
			    	FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			    	ft.addToBackStack(null);
			    	ft.replace(R.id.content_frame,dialogFrag,"DialogFragmentDireccion");
			    	ft.commit();
			    	desconectarGps();
				}
			}
		}
		/**
		 * Swaps the bottom bar to the menu without changing ultimaBarra, so onBackClickListener
		 * returns to the previous bar.
		 */
		@Override
		public void onMenuClickListener(){
		    FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			Fragment frag=getSupportFragmentManager().findFragmentByTag("BarraAbajoFragment");
		    if(frag!=null){
		    	ft.remove(frag);
		    }
		    Fragment barra=new BarraAbajoFragment();
		    ft.replace(R.id.barra_abajo, barra, "BarraAbajoFragment");
	        ft.commit();			
		}

		/**
		 * Scans every running service (no cap, Integer.MAX_VALUE) and matches by class name.
		 */
		private boolean isViajeConsultarRunning(){
			boolean existe=false;
			ActivityManager manager=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		    for(ActivityManager.RunningServiceInfo service:manager.getRunningServices(Integer.MAX_VALUE)){
		         if(ViajeConsultar.class.getName().equals(service.service.getClassName())){
		        	 existe=true;
		        	 break;
		         }
		    }
			return existe;
		}
		
		/**
		 * Caches the address and updates the address bar; an empty street clears it. The GPS is
		 * released once accuracy is above 0 and at most 32 m: 20 releases it, 50 keeps it, and the
		 * initial -1 keeps it.
		 */
		@Override
		public void onPositionChanged(String calle,int altura,String localidad,String provincia, String pais){
			this.calle=calle;
			this.altura=altura;
			this.localidad=localidad;
			this.provincia=provincia;
			this.pais=pais;
		    BarraDireccionFragment frag=(BarraDireccionFragment)getSupportFragmentManager().findFragmentByTag("BarraDireccionFragment");
		    if(frag!=null){
		    	if(calle.length()>0){
					frag.setAltura(altura);
					frag.setCalle(calle);
				}else{
					frag.limpiar();
				}
		    }
		    if(precision>0&&precision<=32){
		    	desconectarGps();
		    }
		}
		
		/**
		 * Once the user drags the marker, the position is chosen by hand, so GPS updates are
		 * stopped.
		 */
		@Override
		public void onMarkerDrag(){
	    	desconectarGps();
		}
		
	    /**
	     * MENU leaves ultimaBarra alone, while DIRECCION and VIAJE record it; VIAJE also puts the
	     * map into trip mode. Any exception, such as the IllegalStateException a commit throws
	     * after the state is saved, is logged and the bar stays as it was.
	     */
	    private void onBarraAbajoChanged(int tipo){
	    	log("onBarraAbajoChanged="+tipo);
	    	try{
		    	FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		    	if(tipo==BARRA_ABAJO_MENU){
		    	    BarraAbajoFragment barra=new BarraAbajoFragment();
		    	    ft.replace(R.id.barra_abajo, barra, "BarraAbajoFragment");
		    	}else if(tipo==BARRA_ABAJO_DIRECCION){
		    		ultimaBarra=BARRA_ABAJO_DIRECCION;
		    		BarraDireccionFragment mapaDireccion=new BarraDireccionFragment();
			    	mapaDireccion.limpiar();
			    	ft.replace(R.id.barra_abajo, mapaDireccion, "BarraDireccionFragment");
		    	}
		    	else if(tipo==BARRA_ABAJO_VIAJE){
		    		ultimaBarra=BARRA_ABAJO_VIAJE;
		    		BarraViajeFragment barra=new BarraViajeFragment();
		    	    ft.replace(R.id.barra_abajo, barra, "BarraViajeFragment");
		    		MapaFragment frag=(MapaFragment)getSupportFragmentManager().findFragmentByTag("MapaFragment");
		    		if(frag!=null){
		    			frag.setViaje(true);
		    		}
		    	}
			    ft.commit();
	    	}catch(Exception e){
				 log(TAG+".onBarraAbajoChanged",e);
			 }
	    }
	    
	    @Override
		public void onBotonPedidoClick(DireccionFragment dialog){
		    onBotonPedido(dialog);
	    }

		/**
		 * Goes through the confirmation dialog; the server request is sent only if the user
		 * answers yes.
		 */
		@Override
		public void onCancelar(){
			cancelarViaje(idViajeActual,true);
		}
		
		/**
		 * Restores whichever bar ultimaBarra records; onMapaResume also relies on this.
		 */
		@Override
		public void onBackClickListener(){
			Fragment fragment;
			String tag;
			if(ultimaBarra==BARRA_ABAJO_DIRECCION){
				fragment=new BarraDireccionFragment();
				tag="BarraDireccionFragment";
			}else{
				fragment=new BarraViajeFragment();
				tag="BarraViajeFragment";
			}
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.barra_abajo,fragment,tag);
			ft.commit();
		}
		
		/**
		 * Added to the back stack so that back, through cerrarAplicacion, returns to the previous
		 * screen.
		 */
		@Override
		public void onHistoricoClickListener(){
		    ViajesHistoricoLista fragment=new ViajesHistoricoLista();
			String tag="ViajesHistoricoLista";
			fragment.setViajeHistoricoListener(this);
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.content_frame,fragment,tag);
			ft.addToBackStack(null);
			ft.commit();	
		}

		@Override
		public void onAyudaClickListener(){
		    Fragment fragment=new Ayuda();
			String tag="Ayuda";
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.content_frame, fragment, tag);
			ft.addToBackStack(null);
			ft.commit();
		}

		/**
		 * The listener is set so that selecting a favorite calls onFavoritoVer here.
		 */
		@Override
		public void onFavoritosClickListener(){
			FavoritosLista fragment=new FavoritosLista();
			fragment.setFavoritoListener(this);
			String tag="FavoritosLista";
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.content_frame, fragment, tag);
			ft.addToBackStack(null);
			ft.commit();
		}
		
		/**
		 * Updates the trip bar in place if it exists; otherwise it creates one with the text as
		 * arguments and records VIAJE in ultimaBarra. domicilio may be null, as the poll branch
		 * passes.
		 */
		@Override
		public void setBarraViajeText(String texto,String domicilio){
			BarraViajeFragment frag=(BarraViajeFragment)getSupportFragmentManager().findFragmentByTag("BarraViajeFragment");
		    if(frag!=null){
		    	frag.setTexto(texto);
		    	frag.setDireccion(domicilio);
		    }else{
		    	ultimaBarra=BARRA_ABAJO_VIAJE;
		    	FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
				BarraViajeFragment barra=new BarraViajeFragment();
				Bundle bundle=new Bundle();
				bundle.putString("BarraViajeTexto",texto);
				bundle.putString("BarraViajeDomicilio",domicilio);
				barra.setArguments(bundle);
				ft.replace(R.id.barra_abajo,barra ,"BarraViajeFragment");
				ft.commit();
		    }
		}

		/**
		 * Starts ValidaDireccion with the address snapshot, subscribes the receiver to its result
		 * and shows the wait dialog that the result branch dismisses.
		 */
		public void validarCalle(){
    		Intent validarDireccion=new Intent(this,ValidaDireccion.class);
    		validarDireccion.putExtra("ValidaDireccion.Calle",domicilioCalle);
    		validarDireccion.putExtra("ValidaDireccion.Altura",domicilioAltura);
    		startService(validarDireccion);
    		registerReceiver(receiver,new IntentFilter(ValidaDireccion.class.getName()));
    	    dialogWaitViaje=new WaitDialogFragment();
    	    Bundle b=new Bundle();
    	    b.putString("MyDialogFragmentWaitText","Espere... Validando Dirección");
    	    dialogWaitViaje.setArguments(b);
    	    dialogWaitViaje.show(getSupportFragmentManager(),"dialogWaiting");
    	}
    	
    	/**
    	 * Accepts Favoritos and, as the callers show, ViajesHistorial; it refuses while a trip is
    	 * active, releases the GPS and snapshots the address for when the result arrives.
    	 */
    	private void enviarViaje(Favoritos v){
    		if(isPedirViaje()){
	    		desconectarGps();
	    		domicilioAltura=v.getAltura();
	    		domicilioCalle=v.getCalle();
	    		domicilioDetalle=v.getDetalle();
	    		// domicilioFecha is reset here, so FechaHoraRequerida is sent as an empty string.
	    		domicilioFecha="";
	    		domicilioPiso=v.getPiso();
    			Intent viaje=new Intent(this,ViajeEnviar.class);
	            viaje.putExtra("Ciudad",v.getLocalidad());
	            viaje.putExtra("Pais",v.getPais());
	            viaje.putExtra("Comentario",v.getDetalle());
	            // Payment "E" and service type "1" are sent as fixed values; the coordinates are
	            // turned into strings by concatenation.
	            viaje.putExtra("FormadePago","E");
	            viaje.putExtra("IdTipoServicio","1");
	            viaje.putExtra("Latitud",v.getLatitud()+"");
	            viaje.putExtra("Longitud",v.getLongitud()+"");
	            viaje.putExtra("NombreCalle",v.getCalle());
	            viaje.putExtra("NroPuerta",v.getAltura());
	            viaje.putExtra("Pasajero","");
	            viaje.putExtra("Provincia",v.getProvincia());
	            viaje.putExtra("Ubicacion",v.getPiso());
	            viaje.putExtra("FechaHoraRequerida",domicilioFecha);
	            // The receiver is subscribed to the action string used by ViajeEnviar's result,
	            // and the wait dialog below is dismissed when that result arrives.
	            registerReceiver(receiver,new IntentFilter("ar.com.ixmerix.taxivoy.ViajeEnviar"));
	    		startService(viaje);
	    		dialogWaitViaje=new WaitDialogFragment();
	    	    Bundle b=new Bundle();
	    	    b.putString("MyDialogFragmentWaitText","Espere... Enviando Viaje");
	    	    dialogWaitViaje.setArguments(b);
	    	    dialogWaitViaje.show(getSupportFragmentManager(),"dialogWaiting");
    		}
    	}
		private void movilEnPuerta(){
			// DialogFragment.show() will take care of adding the fragment
		    // in a transaction.  We also want to remove any currently showing
		    // dialog, so make our own transaction and take care of that here.
		    FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		    Fragment prev=getSupportFragmentManager().findFragmentByTag("movilenpuerta");
		    if(prev!=null){
		        ft.remove(prev);
		    }
		    // With the dialog on the back stack, back or cerrarAplicacion pops it like any screen.
		    ft.addToBackStack(null);
		    // Create and show the dialog.
		    MovilEnPuerta newFragment = new MovilEnPuerta();
		    newFragment.setMovilEnPuertaListener(this);
		    newFragment.show(ft, "movilenpuerta");
		    // An empty address replaces the street shown in the trip bar.
		    setBarraViajeText("Móvil en PUERTA!!!","");
		}
    	/**
    	 * true asks for confirmation and lets onYesButtonClicked contact the server; false cleans
    	 * up locally at once, as the poll branch does when the server already cancelled.
    	 */
    	private void cancelarViaje(long idViaje,boolean cancelarenServidor){
    		if(cancelarenServidor){
    			YesNoDialogFragment dialogFrag=new YesNoDialogFragment();
    			dialogFrag.setDialogListener(this, DIALOG_CANCELAR_VIAJE_ID);
    			Bundle bundle=new Bundle();
    			bundle.putString("DialogFragmentYesNo.Texto","Cancelar Viaje, ¿Esta seguro?");
    			dialogFrag.setArguments(bundle);
    	    	FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
    	    	dialogFrag.show(ft,"DialogYesNo");
    		}else{
    			canceloViaje(idViaje);
    		}
    	}
    	
    	/**
    	 * Polling stops first so no later poll re-shows the trip; then the history row is marked
    	 * cancelled, the bar, id, marker and map are reset and the GPS is reconnected. If any step
    	 * throws, the remaining ones are skipped and only a log entry is left.
    	 */
    	private void canceloViaje(long idViaje){
    		try{
    			viajeConsultarStop();
	    		DbViajesHistorial dbh=new DbViajesHistorial();
	    		ViajesHistorial v=dbh.getViaje(idViaje);
	    		v.setCancelado(true);
	    		dbh.actualizar(v);
	    		onBarraAbajoChanged(BARRA_ABAJO_DIRECCION);
	    		idViajeActual=0;
	    		setTaxiMarker(null,"","","","");
	    		MapaFragment frag=(MapaFragment)getSupportFragmentManager().findFragmentByTag("MapaFragment");
	    		if(frag!=null){
					frag.setViaje(false);
					frag.animateSearchStop();
				}
	    		conectarGps();
    		}catch(Exception e){log("Start.canceloViaje",e);}
    	}
    	
    	/**
    	 * Tells the service to stop searching and notify, then unbinds; nothing happens if the
    	 * service was never bound here.
    	 */
    	private void viajeConsultarStop(){
    		if(viajeConsultarServicio!=null){
    			viajeConsultarServicio.setSeguirBuscando(false);
    			viajeConsultarServicio.notificar();
    			unbindConsultarViajes();
    		}
    	}
    	
    	/**
    	 * Persists the taxi position (0 and 0 when null) and its details in the configuration, and
    	 * updates the map marker when the map exists.
    	 */
    	private void setTaxiMarker(LatLng point,String movil,String patente,String modelo,String conductor){
    		MapaFragment frag=(MapaFragment)getSupportFragmentManager().findFragmentByTag("MapaFragment");
    		Configuracion conf=StartApplication.getConfiguracion();
    		if(point==null){
    			conf.setDouble("taxilatitud",0);
    			conf.setDouble("taxilongitud",0);
    		}else{
    			conf.setDouble("taxilatitud",point.latitude);
    			conf.setDouble("taxilongitud",point.longitude);
    		}
    		if(frag!=null){
    			if(point==null){
    				frag.setTaxiMarker(null,"","","","");
    			}else{
    				frag.setTaxiMarker(point,movil,patente,modelo,conductor);
    			}
    		}
    		conf.setString("taxiConductor",conductor);
    		conf.setString("taxiModelo",modelo);
    		conf.setString("taxiMovil",movil);
    		conf.setString("taxiPatente",patente);
    	}
    	
    	/**
    	 * A running service is only bound, and onServiceConnected then adopts the trip id it
    	 * already follows; otherwise it is started with this id and bound. A started service keeps
    	 * running after the unbind in onPause.
    	 */
    	private void consultarViaje(long idViaje){
    		if(isViajeConsultarRunning()){
    			log("viajeConsultar is running");
	    		Intent intent=new Intent(this, ViajeConsultar.class);
	    		bindService(intent,connectionViajeConsultar,Context.BIND_AUTO_CREATE);
    		}else{
    			log("viajeConsultar NOT running");
    			Intent intent=new Intent(this,ViajeConsultar.class);
    			intent.putExtra("ViajeConsultar.IdViaje",idViaje);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startService(intent);
    			bindService(intent,connectionViajeConsultar,Context.BIND_AUTO_CREATE);
    		}
    	}
    	
    	private void guardarViaje(ViajesHistorial vh){
    		DbViajesHistorial dbh=new DbViajesHistorial();
    		dbh.insertar(vh);
    	}
    	
    	
    	/**
    	 * Runs on each onResume against the most recent history row; with no row, nothing here
    	 * changes.
    	 */
    	private void checkearViaje(){
    		DbViajesHistorial dbh=new DbViajesHistorial();
    		ViajesHistorial v=dbh.getUltimoViaje();
    		if(v!=null){
    			String estado=v.getEstado();
    			long ahora=new Date().getTime();
    			log("idViaje="+v.getIdViaje()+"ahora="+ahora+"v.getFecha="+v.getFecha()+",horaTomado="+v.getHoraTomado()+",estado="+v.getEstado()+",cancelado="+v.isCancelado());
    			
    			// A trip is resumed only if it is not cancelled, its state is set and is not "T",
    			// and horaTomado is 0 or less (onAceptarClick has not recorded it); for example
    			// state "A", horaTomado 0, not cancelled resumes.
    			if(!v.isCancelado()&&estado!=null&&!estado.equals("T")&&v.getHoraTomado()<=0){
    				estadoAnterior=estado;
	    			if(estado.equals("A")||estado.equals("P")){
	    				MapaFragment frag=(MapaFragment)getSupportFragmentManager().findFragmentByTag("MapaFragment");
	    				// A stored latitude of 0 is treated as no position, so no marker is
	    				// placed.
	    				if(v.getLatitud()!=0){
	    					LatLng point=new LatLng(v.getLatitud(),v.getLongitud());
	    				if(frag!=null){
	    					frag.setCurrentPositionMarker(point);
	    					if(estado.equals("P")){
	    						frag.animateSearch(point);
	    					}
	    				}
	    				}
	    			}else if(estado.equals("M")){
	    				movilEnPuerta();
	    			}
	    			idViajeActual=v.getIdViaje();
	    			consultarViaje(v.getIdViaje());
	    			onBarraAbajoChanged(BARRA_ABAJO_VIAJE);
	    	    	desconectarGps();
    			}else{
    				onBarraAbajoChanged(BARRA_ABAJO_DIRECCION);
    				// With no trip to resume the GPS connects only when ConfiguracionGpsInicio is
    				// set.
    				if(StartApplication.getConfiguracion().getBoolean("ConfiguracionGpsInicio")){
    					conectarGps();
    				}
    			}
    		}
    	}
		/**
		 * When the map is missing or hidden, a new map is opened in trip mode for the given id, on
		 * the back stack; a visible map is left as is.
		 */
		@Override
		public void onVerMapaClicked(long idViaje){
			MapaFragment frag=(MapaFragment)getSupportFragmentManager().findFragmentByTag("MapaFragment");
			log("onVerMapaClicker.frag="+frag);
			if(frag==null||!frag.isVisible()){
				FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
				MapaFragment fragment=new MapaFragment();
				idViajeActual=idViaje;
				fragment.setViaje(true);
				ft.replace(R.id.content_frame, fragment, "MapaFragment");
				ft.addToBackStack(null);
				ft.commit();
			}
		}
		
		/**
		 * The flag keeps a second call from unbinding an unbound connection.
		 */
		private void unbindConsultarViajes(){
			if(isBindConsultarViajes){
				unbindService(connectionViajeConsultar);
				isBindConsultarViajes=false;
			}
		}
		/**
		 * Chooses the bottom bar from whether a trip is being followed.
		 */
		@Override
		public void onActivityCreated(){
			if(idViajeActual>0){
				onBarraAbajoChanged(BARRA_ABAJO_VIAJE);
			} else {
				onBarraAbajoChanged(BARRA_ABAJO_DIRECCION);
			}
		}
		@Override
		protected void onStart(){
			 super.onStart();
			 log("STart.onStart()");
		}
		@Override
		protected void onStop(){
			 super.onStop();
			 log("STart.onStop()");
		}
		@Override
		protected void onResume(){
			super.onResume();
			// foreground must be true before the replay: the receiver re-queues intents while in
			// the background, so otherwise each removed intent would be added back and the loop
			// would never end.
			foreground=true;
			log("STart.onResume()");
			// The last trip is checked before queued results are replayed, so replayed polls act
			// on the restored state.
			checkearViaje();
			while(!resultadosPendientes.isEmpty()){
				receiver.onReceive(this,resultadosPendientes.remove(0));
			}
		}
		@Override
		protected void onPause(){
			super.onPause();
			// Cleared first so broadcasts arriving from now on are queued; unbinding leaves a
			// started polling service running, and the GPS is released.
			foreground=false;
			log("STart.onPause()");
			unbindConsultarViajes();
			desconectarGps();
		}
		public static boolean isForeground(){
			return foreground;
		}
		/**
		 * The flag is set even when already bound; the bind and the toast happen only when not
		 * bound.
		 */
		private void conectarGps(){
			gpsConectado=true;
			if(!isBindGps){
				bindGps();
				Toast.makeText(this,"GPS CONECTADO",Toast.LENGTH_SHORT).show();
			}
		}
		
		private void bindGps(){
			Intent intentGps=new Intent(this,GpsServicio.class);
	    	bindService(intentGps,connectionGps,Context.BIND_AUTO_CREATE);
		}
		
		private void unbindGps(){
			if(isBindGps){
				unbindService(connectionGps);
				isBindGps=false;
			}
		}
		
		/**
		 * Clears the flag so late fixes are ignored, unbinds, then stops the service itself; the
		 * toast shows only when a service reference existed.
		 */
		public void desconectarGps(){
			gpsConectado=false;
			unbindGps();
			if(gpsService!=null){
				gpsService.stopService();
				gpsService.stopSelf();
				gpsService=null;
				Toast.makeText(this,"GPS Desconectado",Toast.LENGTH_SHORT).show();
				log("Start,GPS desconectado");
			}else{
				log("Start,gpsService es nulo");
			}
		}
		/**
		 * Fixes are used only while gpsConectado; accuracy is stored for onPositionChanged and the
		 * coordinates are saved to the configuration before the map is updated.
		 */
		@Override
		public void onLocationChange(Location location){
			if(gpsConectado){
		    	precision=location.getAccuracy();
		        Configuracion conf=StartApplication.getConfiguracion();
		        conf.setDouble("latitud",location.getLatitude());
		        conf.setDouble("longitud",location.getLongitude());
			    MapaFragment frag=(MapaFragment)getSupportFragmentManager().findFragmentByTag("MapaFragment");
	    		if(frag!=null){
				 frag.onLocationChanged(location);
	    		}
		    }
		}
		/**
		 * Accepting the arrived taxi stops polling and records horaTomado, which keeps
		 * checkearViaje from resuming this trip; then cerrarAplicacion pops the door dialog's
		 * back-stack entry, or asks to exit if there is none.
		 */
		@Override
		public void onAceptarClick(){
			viajeConsultarStop();
    		DbViajesHistorial dbh=new DbViajesHistorial();
    		ViajesHistorial v=dbh.getViaje(idViajeActual);
    		v.setHoraTomado(new Date().getTime());
    		dbh.actualizar(v);
			onBarraAbajoChanged(BARRA_ABAJO_DIRECCION);
    		idViajeActual=0;
    		setTaxiMarker(null,"","","","");
    		MapaFragment frag=(MapaFragment)getSupportFragmentManager().findFragmentByTag("MapaFragment");
    		if(frag!=null){
				frag.setViaje(false);
			}
			cerrarAplicacion();
		}
		@Override
		public void onCancelarClick(){
			cancelarViaje(idViajeActual,true);
		}
		@Override
		public void onBackPressed(){
			cerrarAplicacion();
		}
		/**
		 * Back steps through the fragment back stack first and asks about exiting only when it is
		 * empty.
		 */
		private void cerrarAplicacion(){
			if(getSupportFragmentManager().getBackStackEntryCount()>0){
				getSupportFragmentManager().popBackStack();
			}else{
				YesNoDialogFragment dialogFrag=new YesNoDialogFragment();
				dialogFrag.setDialogListener(this, DIALOG_SALIR_APLICACION_ID);
				Bundle bundle=new Bundle();
				bundle.putString("DialogFragmentYesNo.Texto","¿Salir de la aplicación?");
				dialogFrag.setArguments(bundle);
		    	FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
		    	dialogFrag.show(ft,"DialogYesNo");
			}
		}
		/**
		 * Exit finishes the activity; cancel sends idViajeActual to ViajeCancelar and waits, with
		 * the local cleanup done when its result broadcast arrives.
		 */
		@Override
		public void onYesButtonClicked(int callerId){
			if(callerId==DIALOG_SALIR_APLICACION_ID){
				finish();
			}else if(callerId==DIALOG_CANCELAR_VIAJE_ID){
				Intent viaje=new Intent(this,ViajeCancelar.class);
				viaje.putExtra("idViaje",idViajeActual);
	            registerReceiver(receiver,new IntentFilter("ar.com.ixmerix.taxivoy.ViajeCancelar"));
	    		startService(viaje);
	    		dialogWaitViaje=new WaitDialogFragment();
	    	    Bundle b=new Bundle();
	    	    b.putString("MyDialogFragmentWaitText","Espere... Cancelando Viaje");
	    	    dialogWaitViaje.setArguments(b);
	    	    dialogWaitViaje.show(getSupportFragmentManager(),"dialogWaiting");
			}
		}
		@Override
		public void onNoButtonClicked(int callerId){
			
		}
		/**
		 * A long press on a history entry requests the same trip again, subject to isPedirViaje.
		 */
		@Override
		public void onViajeHistoricoLongClick(ViajesHistorial viajeHistorial){
			enviarViaje(viajeHistorial);
		}
		/**
		 * The trip id is passed to the detail screen under the key it is given here.
		 */
		@Override
		public void onViajeHistoricoVer(long idViaje){
			ViajesHistoricoVer fragment=new ViajesHistoricoVer();
			fragment.setOnViajesHistoricoVerListener(this);
			String tag="ViajesHistoricoVer";
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			Bundle bun=new Bundle();
			bun.putLong("MENSAJEDIALOGOIDVIAJE",idViaje);
			fragment.setArguments(bun);
			ft.replace(R.id.content_frame,fragment,tag);
			ft.addToBackStack(null);
			ft.commit();	
		}
		@Override
		public void onViajeHistoricoVerPedirViaje(Favoritos favorito){
			enviarViaje(favorito);
		}
		/**
		 * Reruns the startup decision once login has completed.
		 */
		@Override
		public void onLoginDone(){
			iniciarStart();
		}
		/**
		 * Restores the bar recorded in ultimaBarra when the map comes back.
		 */
		@Override
		public void onMapaResume(){
			onBackClickListener();
		}
		@Override
		public void onAyudaClose(){
			
		}
		/**
		 * Opens the favorite's detail by its id, on the back stack.
		 */
		@Override
		public void onFavoritoVer(int id){
			FavoritosVer fragment=new FavoritosVer();
			fragment.setOnFavoritosVerListener(this);
			String tag="FavoritosVer";
			FragmentTransaction ft=getSupportFragmentManager().beginTransaction();
			Bundle bun=new Bundle();
			bun.putInt("FavoritosVerID",id);
			fragment.setArguments(bun);
			ft.replace(R.id.content_frame,fragment,tag);
			ft.addToBackStack(null);
			ft.commit();
		}
}
