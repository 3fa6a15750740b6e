/*
 * Plays short DTMF key tones on the DTMF stream, and stays silent when no tone generator can be
 * created.
 */
package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

/** Key tones of the pads: codes 0-9 digits, 10 '*', 11 '#' (= ToneGenerator.TONE_DTMF_0..9, S, P). */
public class DtmfTonePlayer {

	private ToneGenerator tones;

	public DtmfTonePlayer() {
		try {
			// Volume 80 on ToneGenerator's 0 to 100 scale.
			tones = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		} catch (RuntimeException e) {
			Log.w("MobileDialer", "no tone generator: " + e);
		}
	}

	public void playTone(int code) {
		// Codes outside 0 to 11 are ignored; each tone lasts 150 ms.
		if (tones != null && code >= 0 && code <= 11) tones.startTone(code, 150);
	}
}
