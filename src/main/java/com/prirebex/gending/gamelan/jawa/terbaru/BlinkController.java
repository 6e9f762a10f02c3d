package com.prirebex.gending.gamelan.jawa.terbaru;

import android.os.Handler;
import android.os.Looper;

// runs its runnable every half second on the main thread (to blink the time while paused) until stopped
public class BlinkController {
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			blink.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkController(Runnable blink) {
		this.blink = blink;
	}

	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
