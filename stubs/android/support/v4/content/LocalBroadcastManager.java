// Stand-in for the Android support library's LocalBroadcastManager (not served by any reachable registry):
// only the members this app calls; it really delivers each broadcast to the receivers registered in this process.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;

public final class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler handler;
	private final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
	private final ArrayList<IntentFilter> filters = new ArrayList<>();

	private LocalBroadcastManager(Context context) {
		appContext = context;
		handler = new Handler(context.getMainLooper());
	}

	public static LocalBroadcastManager getInstance(Context context) {
		// Replaces the instance whenever the application context differs, dropping receivers
		// registered under the earlier one; the support library keeps its first instance for the
		// whole process.
		synchronized (LocalBroadcastManager.class) {
			// one per application
			if (instance == null || instance.appContext != context.getApplicationContext())
				instance = new LocalBroadcastManager(context.getApplicationContext());
			return instance;
		}
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (receivers) {
			receivers.add(receiver);
			filters.add(filter);
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (receivers) {
			for (int i = receivers.size() - 1; i >= 0; --i) {
				if (receivers.get(i) == receiver) {
					receivers.remove(i);
					filters.remove(i);
				}
			}
		}
	}

	// queues the intent for every matching receiver; delivered on the main thread
	public boolean sendBroadcast(final Intent intent) {
		final ArrayList<BroadcastReceiver> targets = new ArrayList<>();
		synchronized (receivers) {
			for (int i = 0; i < receivers.size(); ++i) {
				int match = filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
						intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager");
				if (match >= 0)
					targets.add(receivers.get(i));
			}
		}
		if (targets.isEmpty())
			return false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : targets) {
					boolean registered;
					synchronized (receivers) {
						registered = receivers.contains(receiver);
					}
					if (registered)
						receiver.onReceive(appContext, intent);
				}
			}
		});
		return true;
	}
}
