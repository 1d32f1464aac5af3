package ar.com.ixmerix.taxivoy.utiles;

import java.util.Calendar;
import java.util.Date;

public class StringFunctions {
	/**
	 * Counts the separator matches plus one to size the array, then fills it in a second pass. For
	 * example, "a,b,,c" split on "," gives {"a","b","","c"}, and an empty text gives {""}. Each
	 * search resumes one character past the match, so with a longer separator its remaining
	 * characters start the next piece: "a::b" split on "::" gives {"a", ":b"}.
	 */
	public static String[] split(String texto, String separador) {
		int desde= 0;
		int indice= 0;
		int tama= 0;

		while (indice != -1) {
			indice= texto.indexOf(separador, desde);
			desde= indice + 1;
			tama++;
		}

		int x= 0;
		String[] strArray= new String[tama];

		indice= 0;
		desde= 0;

		while (indice != -1) {
			try {
				indice= texto.indexOf(separador, desde);
				if (indice != -1) {
					strArray[x]= texto.substring(desde, indice);
				} else {
					strArray[x]= texto.substring(desde);
				}
				desde= indice + 1;
				x++;
			} catch (StringIndexOutOfBoundsException e) {
				indice= -1;
			}
		}
		return strArray;
	}
	
	/**
	 * Pads day, month and time fields to two digits, giving "dd/MM/yyyy" or "dd/MM/yyyy HH:mm:ss"
	 * on a 24-hour clock.
	 */
	public static String dateToString(long date, boolean hora){
		String t;	
		Calendar c= Calendar.getInstance();
		c.setTime(new Date(date));
		String d= Integer.toString(c.get(Calendar.DAY_OF_MONTH));
		String m= Integer.toString(c.get(Calendar.MONTH)+1);
		int y= c.get(Calendar.YEAR);
		if(d.length()<2){
			d= "0" + d;
		}
		if(m.length()<2){
			m= "0" + m;
		}
		if (hora) {
			String h= Integer.toString(c.get(Calendar.HOUR_OF_DAY));
			String mi= Integer.toString(c.get(Calendar.MINUTE));
			String s= Integer.toString(c.get(Calendar.SECOND));
			if(h.length()<2){
				h= "0" + h;
			}
			if(mi.length()<2){
				mi= "0" + mi;
			}
			if(s.length()<2){
				s= "0" + s;
			}
			t= d + "/" + m + "/" + y + " " + h + ":" + mi + ":" + s;
		}else {
			t= d + "/" + m + "/" + y;
		}
		return t;
	}
	
	/**
	 * True only for text that Integer.parseInt accepts, meaning an optional sign and digits within
	 * int range. Null, "12.5" and out-of-range values give false.
	 */
	public static boolean isInteger(String texto){
		boolean esEntero= false;
		try {
			Integer.parseInt(texto);
			esEntero= true;
		} catch (Exception e) {
		}
		return esEntero;
	}
}
