/*
 * Plays a sound stored as a raw resource on the alarm stream with a one-second vibration. If the
 * alarm volume is zero, it only vibrates in a pulse pattern instead. Each call creates a new
 * MediaPlayer and stores it in player, replacing any earlier one. The player is released when
 * playback completes, on any caught failure, or at once when only vibrating.
 */
package ar.com.ixmerix.taxivoy.utiles;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import ar.com.ixmerix.taxivoy.main.Start;

import java.io.IOException;

public class Sonido {
	private MediaPlayer player;
	private final String TAG= "Sonido";
	
	public Sonido() {
		
	}
	
	public void reproducir(Context context, String sonido) {
		// sonido is the name of a resource in the raw folder, without a file extension.
		Uri alert = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sonido);
		player= new MediaPlayer();
		try {
			player.setDataSource(context, alert);
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			// The alarm stream volume decides between playing and vibrating, not the ringer mode.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(1000);
				player.setAudioStreamType(AudioManager.STREAM_ALARM);
				player.setScreenOnWhilePlaying(false);
				player.prepare();
				player.start();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.reset();
						mp.release();
					}
				});
			} else {//Vibrate
				// Starts after 0 ms, then gives five 100 ms pulses, each followed by a 500 ms
				// pause; -1 plays the pattern once without repeating.
				long pattern[]={0,100,500,100,500,100,500,100,500,100,500};
				final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(pattern, -1);
				player.release();
			}
		} catch (IllegalArgumentException e) {
			Start.log("Sonido.player=", e);
			player.release();
		} catch (SecurityException e) {
			Start.log("Sonido.player=", e);
			player.release();
		} catch (IllegalStateException e) {
			Start.log("Sonido.player=", e);
			player.release();
		} catch (IOException e) {
			Start.log("Sonido.player=", e);
			player.release();
		}
		
	}
	
	
}
