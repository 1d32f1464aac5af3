package ar.com.ixmerix.taxivoy;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.ixmerix.taxivoy.db.Configuracion;
import ar.com.ixmerix.taxivoy.main.Presentacion;
import ar.com.ixmerix.taxivoy.main.Start;
import ar.com.ixmerix.taxivoy.main.StartApplication;
import ar.com.ixmerix.taxivoy.servicios.GpsServicio;
import ar.com.ixmerix.taxivoy.servicios.ViajeConsultar;
import ar.com.ixmerix.taxivoy.servidor.ServidorDespacho;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * La parte del dispositivo que Robolectric deja a quien arranca la app: crea y corre los servicios
 * que la app inicia y enlaza, corre el looper principal hasta que la app y sus hilos quedan quietos,
 * sigue el temporizador de la presentación hasta Start, da posiciones de GPS y la respuesta del
 * geocodificador, y apunta ipServidor al servidor de despacho de prueba en el loopback.
 */
public class Dispositivo {
	/**
	 * Servicios que la app enlaza: se construyen antes, para dar su propio binder a bindService, y
	 * se crean (onCreate) cuando la app los inicia o los enlaza.
	 */
	private static final Class<?>[] ENLAZADOS = { GpsServicio.class, ViajeConsultar.class };

	private final Application app;
	private final ServidorDespacho servidor;
	/**
	 * One instance per class in ENLAZADOS, replaced when it stops itself. bindService always gets
	 * the binder of the instance stored here.
	 */
	private final Map<Class<?>, Service> servicios = new HashMap<>();
	/**
	 * Classes whose onCreate has already run, so a later start or bind does not create them twice.
	 */
	private final Set<Class<?>> creados = new HashSet<>();
	/**
	 * Filled by the AsyncTask executor and read by hilosOcupados on the test thread, hence
	 * synchronized.
	 */
	private final List<Thread> hilos = Collections.synchronizedList(new ArrayList<Thread>());
	private final List<IntentService> iniciados = new ArrayList<>();
	/**
	 * Compared by identity: Robolectric reports the same Intent object again for a bindService. An
	 * equal but separate intent still counts as new.
	 */
	private final Set<Intent> vistos = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	private ActivityController<Presentacion> presentacion;
	private ActivityController<Start> start;

	public Dispositivo() throws Exception {
		app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		// un dispositivo nuevo es un proceso nuevo: lo estático de la app empieza de cero
		ViajeConsultar.contentTextAnterior = "";
		// The server must be running before its URL is stored as ipServidor, or the app would
		// point at a port nothing listens on.
		servidor = new ServidorDespacho();
		servidor.iniciar();
		StartApplication.getConfiguracion().setString("ipServidor", servidor.getUrl());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// los AsyncTask corren en hilos que se pueden esperar
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable r) {
				arrancarHilo(r);
			}
		});
		// A default answer so the geocoder never returns an empty list unless a test asks for it.
		darDireccion("Córdoba 1450");
		// Bound services must exist before the app starts, because bindService needs their binder
		// already registered.
		for (Class<?> clase : ENLAZADOS) {
			crearEnlazado(clase);
		}
	}

	public ServidorDespacho getServidor() {
		return servidor;
	}

	public Application getApp() {
		return app;
	}

	/** Abre la app desde su activity de inicio y sigue la presentación hasta Start. */
	public Start abrir() {
		presentacion = Robolectric.buildActivity(Presentacion.class).setup();
		// Polls every 50 ms for up to 10 s. The presentación opens Start from a timer, so a single
		// idle() is not enough.
		long limite = System.currentTimeMillis() + 10000;
		Intent siguiente = null;
		while (siguiente == null) {
			if (System.currentTimeMillis() > limite)
				throw new IllegalStateException("La presentación no abrió Start");
			dormir(50);
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity consumes the intent, so it is read only once here.
			siguiente = shadowOf(presentacion.get()).getNextStartedActivity();
		}
		// Start is built with the intent the presentación sent, so it sees the same extras.
		start = Robolectric.buildActivity(Start.class, siguiente).setup();
		correr();
		return start.get();
	}

	/** Un usuario ya registrado en el servidor y en este dispositivo, con su token de hoy. */
	public void ingresado(String usuario, String password) {
		Configuracion conf = StartApplication.getConfiguracion();
		conf.setString("authtoken", servidor.agregarUsuario(usuario, password, "Ana", "341555"));
		// Stamped now, so the token counts as fresh. The tests show 5 days is kept and 7 days is
		// renewed.
		conf.setLong("fechatoken", System.currentTimeMillis());
		conf.setString("usuario", usuario);
		conf.setString("contraseña", password);
	}

	/** El texto del diálogo que se muestra, o null si no hay ninguno. */
	public String textoDelDialogo() {
		Dialog dialogo = ShadowDialog.getLatestDialog();
		// The latest dialog stays reachable after it is dismissed, so isShowing decides whether
		// one is really on screen.
		if (dialogo == null || !dialogo.isShowing())
			return null;
		TextView mensaje = (TextView) dialogo.findViewById(android.R.id.message);
		if (mensaje != null)
			return mensaje.getText().toString();
		// A dialog without a standard message view is described through its whole view tree.
		return pantallaDe(dialogo.getWindow().getDecorView());
	}

	/** Aprieta un botón (DialogInterface.BUTTON_POSITIVE, ...) del AlertDialog que se muestra. */
	public void botonDelDialogo(int boton) {
		// Throws ClassCastException if the latest dialog is not an AlertDialog. clic runs correr
		// afterwards.
		clic(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton));
	}

	public Start getStart() {
		return start.get();
	}

	public ActivityController<Start> getControladorStart() {
		return start;
	}

	public Presentacion getPresentacion() {
		return presentacion.get();
	}

	/** La app pasa a segundo plano (guarda su estado) y vuelve, como al cambiar de app. */
	public void salirYVolver() {
		// State is saved between pause and stop, the order Android uses. correr runs between
		// leaving and returning so pending replies arrive while in the background.
		start.pause().saveInstanceState(new Bundle()).stop();
		correr();
		start.restart().start().resume();
		correr();
	}

	/** Corre el looper principal y los servicios hasta que la app y sus hilos quedan quietos. */
	public void correr() {
		// It stops after three rounds in a row with no work, each round about 10 ms. At the 30 s
		// limit it returns without throwing, so callers must check the outcome themselves.
		int quietos = 0;
		long limite = System.currentTimeMillis() + 30000;
		while (quietos < 3 && System.currentTimeMillis() < limite) {
			boolean trabajo = false;
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				// Services are handled after every looper task, so a service started by a task
				// runs before the next task.
				atenderServicios();
				trabajo = true;
			}
			// Handled once more even with an idle looper, because a background thread may have
			// started a service.
			trabajo |= atenderServicios();
			if (trabajo || hilosOcupados()) {
				quietos = 0;
				dormir(20);
			} else {
				quietos++;
				dormir(10);
			}
		}
	}

	public void clic(View vista) {
		vista.performClick();
		correr();
	}

	public void clic(int id) {
		clic(buscar(id));
	}

	public void escribir(int id, String texto) {
		((TextView) buscar(id)).setText(texto);
		correr();
	}

	/** Busca la vista en el diálogo que se muestra, o en la activity. */
	@SuppressWarnings("unchecked")
	public <T extends View> T buscar(int id) {
		Dialog dialogo = ShadowDialog.getLatestDialog();
		// A showing dialog takes priority over the activity, like a touch on screen. Its views
		// must exist, or the search falls through to Start.
		if (dialogo != null && dialogo.isShowing() && dialogo.findViewById(id) != null)
			return (T) dialogo.findViewById(id);
		View vista = start.get().findViewById(id);
		if (vista == null)
			throw new IllegalStateException("No se ve la vista " + app.getResources().getResourceEntryName(id));
		return (T) vista;
	}

	/** Un punto del GPS, con la precisión dada en metros. */
	public void darPosicion(double latitud, double longitud, float precision) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitud);
		location.setLongitude(longitud);
		location.setAccuracy(precision);
		// Time and elapsed realtime are set to now so the app does not reject the fix as stale.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		correr();
	}

	/** Lo que responde el geocodificador del dispositivo a cualquier posición. */
	public void darDireccion(String linea) {
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, linea);
		address.setLocality("Rosario");
		address.setAdminArea("Santa Fe");
		address.setCountryName("Argentina");
		Geocodificador.respuesta = Collections.singletonList(address);
	}

	/**
	 * El geocodificador del dispositivo: la app crea el suyo cada vez, así que la respuesta es una
	 * sola para todos (robolectric.properties lo pone en lugar del de Robolectric).
	 */
	@Implements(Geocoder.class)
	public static class Geocodificador {
		static List<Address> respuesta = Collections.emptyList();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
			// Returns at most maximo entries, as a copy. A maximo of 0 gives an empty list, and a
			// negative one makes subList throw.
			return new ArrayList<Address>(respuesta.subList(0, Math.min(maximo, respuesta.size())));
		}

		@Resetter
		public static void reset() {
			respuesta = Collections.emptyList();
		}
	}

	/** Pasa el tiempo de espera del servicio que consulta el viaje: hace la consulta siguiente. */
	public void consultarViaje() {
		ViajeConsultar servicio = (ViajeConsultar) servicios.get(ViajeConsultar.class);
		// An idViaje of 0 means no trip is being followed.
		if (servicio.getIdViaje() == 0)
			throw new IllegalStateException("No hay un viaje que consultar");
		servicio.notificar();
		correr();
	}

	/** Texto de la pantalla que se ve: la activity y, encima, el diálogo que se muestre. */
	public String pantalla() {
		// Before abrir there is no Start, so only a dialog can be described.
		String texto = start != null ? pantallaDe(start.get().getWindow().getDecorView()) : "";
		Dialog dialogo = ShadowDialog.getLatestDialog();
		if (dialogo != null && dialogo.isShowing())
			texto += "[diálogo]\n" + pantallaDe(dialogo.getWindow().getDecorView());
		return texto;
	}

	private String pantallaDe(View vista) {
		StringBuilder sb = new StringBuilder();
		describir(vista, sb);
		return sb.toString();
	}

	public void terminar() {
		correr();
		ViajeConsultar consultar = (ViajeConsultar) servicios.get(ViajeConsultar.class);
		// seguirBuscando is turned off before notificar, so the woken service leaves its loop
		// instead of querying again.
		if (consultar.getIdViaje() != 0) {
			// la consulta del viaje termina aquí, y no llega a la prueba siguiente
			consultar.setSeguirBuscando(false);
			consultar.notificar();
			correr();
		}
		// Start may already be destroyed by the test, and destroying it twice would fail.
		if (start != null && !start.get().isDestroyed())
			start.pause().stop().destroy();
		// The default AsyncTask executor is restored so the next test does not start threads into
		// this instance.
		ShadowPausedAsyncTask.overrideExecutor(null);
		servidor.detener();
	}

	private void describir(View vista, StringBuilder sb) {
		// Hidden views and their whole subtree are left out, so the text matches what a user would
		// see.
		if (vista == null || !vista.isShown())
			return;
		if (vista instanceof TextView) {
			sb.append(vista.getClass().getSimpleName()).append(nombre(vista))
					.append(": ").append(((TextView) vista).getText()).append('\n');
		} else if (vista instanceof ImageView && vista.getContentDescription() != null) {
			sb.append(vista.getClass().getSimpleName()).append(nombre(vista))
					.append(": ").append(vista.getContentDescription()).append('\n');
		} else if (vista.getId() != View.NO_ID && !(vista instanceof ViewGroup && ((ViewGroup) vista).getChildCount() > 0)) {
			sb.append(vista.getClass().getSimpleName()).append(nombre(vista)).append('\n');
		}
		if (vista instanceof ViewGroup) {
			ViewGroup grupo = (ViewGroup) vista;
			for (int i = 0; i < grupo.getChildCount(); i++) {
				describir(grupo.getChildAt(i), sb);
			}
		}
	}

	private String nombre(View vista) {
		if (vista.getId() == View.NO_ID)
			return "";
		try {
			return " " + app.getResources().getResourceEntryName(vista.getId());
		} catch (Exception e) {
			return "";
		}
	}

	/** Construye un servicio enlazable y da su propio binder a bindService. */
	private void crearEnlazado(Class<?> clase) {
		@SuppressWarnings("unchecked")
		Service servicio = Robolectric.buildService((Class<? extends Service>) clase).get();
		servicios.put(clase, servicio);
		Intent intent = new Intent(app, clase);
		// This binder is what bindService hands to the app, so app and test share the stored
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, clase),
				servicio.onBind(intent));
	}

	/**
	 * Inicia los servicios pedidos con startService; rehace los enlazables que se detuvieron. Llama al
	 * ciclo de vida del servicio sin sus controladores, que corren el looper principal después de
	 * cada paso: un broadcast llegado entretanto enlazaría ViajeConsultar antes de su onStartCommand,
	 * cosa que en Android no pasa.
	 */
	@SuppressWarnings("unchecked")
	private boolean atenderServicios() {
		quitarReceptoresRepetidos();
		boolean trabajo = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			trabajo = true;
			Class<? extends Service> clase;
			try {
				clase = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(clase)) {
				// un IntentService atiende su intent en su propio hilo y se detiene al terminar
				IntentService servicio = Robolectric.buildIntentService((Class<? extends IntentService>) clase, intent).get();
				servicio.onCreate();
				// startId is always 1. The service stops itself once its intent is done.
				servicio.onStartCommand(intent, 0, 1);
				iniciados.add(servicio);
			} else {
				// el primer startService o bindService lo crea
				if (creados.add(clase))
					servicios.get(clase).onCreate();
				// Robolectric anota también cada bindService: el mismo intent del startService, o
				// uno sin datos; sólo el startService llega a onStartCommand
				if (vistos.add(intent) && intent.getExtras() != null) {
					servicios.get(clase).onStartCommand(intent, 0, 1);
					enMarcha(clase, true);
				}
			}
		}
		for (Iterator<IntentService> it = iniciados.iterator(); it.hasNext();) {
			IntentService servicio = it.next();
			if (shadowOf(servicio).isStoppedBySelf()) {
				servicio.onDestroy();
				it.remove();
			}
		}
		for (Class<?> clase : ENLAZADOS) {
			Service servicio = servicios.get(clase);
			// A stopped bound service gets a fresh instance and has creados cleared, so the next
			// start or bind runs onCreate again.
			if (shadowOf(servicio).isStoppedBySelf()) {
				servicio.onDestroy();
				enMarcha(clase, false);
				creados.remove(clase);
				crearEnlazado(clase);
				trabajo = true;
			}
		}
		return trabajo;
	}

	/**
	 * Android no vuelve a registrar un receptor con un filtro igual al que ya tiene
	 * (ReceiverList.containsFilter); Robolectric sí, y cada broadcast llegaría repetido.
	 */
	@SuppressWarnings("unchecked")
	private void quitarReceptoresRepetidos() {
		List<ShadowApplication.Wrapper> receptores;
		try {
			// Reads the private field registeredReceivers by name. If Robolectric lacks it, this
			// throws IllegalStateException.
			Field campo = ShadowInstrumentation.class.getDeclaredField("registeredReceivers");
			campo.setAccessible(true);
			receptores = (List<ShadowApplication.Wrapper>) campo.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Receivers can be registered from other threads, so the list is locked while it is
		// pruned.
		synchronized (receptores) {
			// Walks backwards and keeps the earliest registration. For example, in [A, B, A] index
			// 2 is removed and the indexes still to visit do not shift.
			for (int i = receptores.size() - 1; i > 0; i--) {
				for (int j = 0; j < i; j++) {
					// Same receiver object and equal filter. The same receiver with a different
					// filter stays.
					if (receptores.get(i).broadcastReceiver == receptores.get(j).broadcastReceiver
							&& IntentFilter.filterEquals(receptores.get(i).intentFilter, receptores.get(j).intentFilter)) {
						receptores.remove(i);
						break;
					}
				}
			}
		}
	}

	/** Lo que ActivityManager informa de los servicios en marcha. */
	private void enMarcha(Class<?> clase, boolean corriendo) {
		// setServices replaces the whole list, so at most the last started service is reported.
		// Stopping any service reports none running.
		List<ActivityManager.RunningServiceInfo> lista = new ArrayList<>();
		if (corriendo) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, clase);
			lista.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(lista);
	}

	private void arrancarHilo(Runnable r) {
		Thread hilo = new Thread(r);
		hilos.add(hilo);
		hilo.start();
	}

	/** Un hilo de la app está ocupado mientras corre; esperando (wait, sleep) está quieto. */
	private boolean hilosOcupados() {
		// un IntentService está ocupado hasta que se detiene, al terminar su intent
		for (IntentService servicio : iniciados) {
			if (!shadowOf(servicio).isStoppedBySelf())
				return true;
		}
		for (Thread hilo : Thread.getAllStackTraces().keySet()) {
			// Counts threads started through the executor, threads of app classes, and threads
			// named "Filter".
			boolean propio = hilos.contains(hilo) || hilo.getClass().getName().startsWith("ar.com.ixmerix.taxivoy")
					|| hilo.getName().equals("Filter");
			// WAITING and TIMED_WAITING count as quiet. RUNNABLE, including a thread blocked on a
			// socket, and BLOCKED count as busy.
			if (propio && hilo.isAlive() && hilo.getState() != Thread.State.WAITING
					&& hilo.getState() != Thread.State.TIMED_WAITING)
				return true;
		}
		return false;
	}

	private static void dormir(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
