// Stand-in for the support-library class android.support.v4.content.LocalBroadcastManager,
// built over the Android framework (IntentFilter matching, a Handler on the main Looper).
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts within this process. A sent intent goes to every registered receiver whose filter
 * matches its action, type, scheme, data and categories, and is delivered later on the main thread.
 */
public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Registration> registrations = new ArrayList<>();

	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
	}

	/** The one instance of the application. */
	public static synchronized LocalBroadcastManager getInstance(Context context) {
		// This stub makes a new instance, dropping all registrations, when the application context
		// changes; the support class keeps its first instance for the life of the process.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	/** Removes every registration of the receiver; broadcasts not yet delivered skip it. */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--) {
				if (registrations.get(i).receiver == receiver) {
					registrations.remove(i);
				}
			}
		}
	}

	/** Returns true when at least one receiver matched. */
	public boolean sendBroadcast(final Intent intent) {
		final List<BroadcastReceiver> matched = new ArrayList<>();
		synchronized (registrations) {
			String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
			for (Registration r : registrations) {
				int match = r.filter.match(intent.getAction(), type, intent.getScheme(),
						intent.getData(), intent.getCategories(), "LocalBroadcastManager");
				if (match >= 0 && !matched.contains(r.receiver)) {
					matched.add(r.receiver);
				}
			}
		}
		if (matched.isEmpty()) {
			return false;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : matched) {
					if (isRegistered(receiver)) {
						receiver.onReceive(appContext, intent);
					}
				}
			}
		});
		return true;
	}

	private boolean isRegistered(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (Registration r : registrations) {
				if (r.receiver == receiver) {
					return true;
				}
			}
			return false;
		}
	}
}
