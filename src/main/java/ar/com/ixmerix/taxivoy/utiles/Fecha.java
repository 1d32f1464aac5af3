/*
 * Builds date and time strings either from the current time or from an epoch time in milliseconds,
 * using the default Calendar time zone. The formats are not uniform: getFechaActual leaves the day
 * unpadded and can add seconds and milliseconds, while getFechaFormateada pads the day and stops
 * at minutes. getHoraFormateada gives only hours and minutes.
 */
package ar.com.ixmerix.taxivoy.utiles;

import java.util.Calendar;

public class Fecha {
	/**
	 * retorna la fecha actual en formato d/mm/yyyy, y si conHora es verdadero
	 * agrega la hora en formato hh:mm:ss
	 */
	public static String getFechaActual(boolean conHora) {
		// Delegates with milliseconds turned off.
		return getFechaActual(conHora, false);
	}

	public static String getFechaActual(boolean conHora, boolean miliseconds) {
		// Fallback result; the empty catch below leaves it in place if any Calendar call throws.
		String s = "01/01/1999";
		try {
			Calendar cal = Calendar.getInstance();
			// Calendar months start at zero, so one is added and the result padded, giving "03"
			// for March.
			int mes = (cal.get(Calendar.MONTH) + 1);
			String strMes = "" + mes;
			if (mes < 10)
				strMes = "0" + strMes;

			if (conHora) {
				int hora = cal.get(Calendar.HOUR_OF_DAY);
				String strHora = "" + hora;
				if (hora < 10)
					strHora = "0" + strHora;

				int minutos = cal.get(Calendar.MINUTE);
				String strMinutos = "" + minutos;
				if (minutos < 10)
					strMinutos = "0" + strMinutos;

				int segundos = cal.get(Calendar.SECOND);
				String strSegundos = "" + segundos;
				if (segundos < 10)
					strSegundos = "0" + strSegundos;
				
				String strMili = "";
				if(miliseconds) {
					// Milliseconds are appended without padding, so 7 ms gives ".7" and 70 ms
					// gives ".70".
					strMili= "." + cal.get(Calendar.MILLISECOND);
				}

				// The day is not zero-padded here, so the fifth of a month comes out as "5/" while
				// the month is always two digits.
				s = "" + cal.get(Calendar.DAY_OF_MONTH) + "/" + strMes + "/"
						+ cal.get(Calendar.YEAR) + " " + strHora + ":"
						+ strMinutos + ":" + strSegundos + strMili;
			} else
				s = "" + cal.get(Calendar.DAY_OF_MONTH) + "/" + strMes + "/"
						+ cal.get(Calendar.YEAR);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * retorna una fecha formateada de acuerdo al tiempo en milisegundos pasado.
	 * Retorna la hora
	 */
	public static String getFechaFormateada(long fecha) {
		// Always includes hours and minutes, never seconds.
		return getFechaFormateada(fecha, true);
	}

	/**
	 * retorna una fecha formateada de acuerdo al tiempo en milisegundos pasado.
	 * Si el parametro conHora es verdadero entonces retorna la hora.
	 */
	public static String getFechaFormateada(long fecha, boolean conHora) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(fecha);
		int mes = (cal.get(Calendar.MONTH) + 1);
		String strMes = "";
		if (mes < 10)
			strMes = "0" + mes;
		else
			strMes = "" + mes;

		int dia = (cal.get(Calendar.DAY_OF_MONTH));
		String strDia = "";
		if (dia < 10)
			strDia = "0" + dia;
		else
			strDia = "" + dia;

		String strConHora = "";
		if (conHora) {
			int hora = cal.get(Calendar.HOUR_OF_DAY);
			String strHora = "";
			if (hora < 10)
				strHora = "0" + hora;
			else
				strHora = "" + hora;

			int minuto = (cal.get(Calendar.MINUTE));
			String strMinuto = "";
			if (minuto < 10)
				strMinuto = "0" + minuto;
			else
				strMinuto = "" + minuto;

			strConHora = " " + strHora + ":" + strMinuto;
		}

		// Gives "dd/MM/yyyy" plus " HH:mm" on a 24-hour clock when conHora is true; for example 9
		// h 5 min becomes " 09:05".
		return strDia + "/" + strMes + "/" + cal.get(Calendar.YEAR) + strConHora;
	}

	/**
	 * Formats only the time of day as "HH:mm" on a 24-hour clock, ignoring the date part of fecha.
	 */
	public static String getHoraFormateada(long fecha) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(fecha);
		String strHora = "";
		int hora = cal.get(Calendar.HOUR_OF_DAY);
		if (hora < 10)
			strHora = "0" + hora;
		else
			strHora = "" + hora;
		String strMinuto = "";
		int minuto = (cal.get(Calendar.MINUTE));
		if (minuto < 10)
			strMinuto = "0" + minuto;
		else
			strMinuto = "" + minuto;

		return strHora + ":" + strMinuto;
	}
}
