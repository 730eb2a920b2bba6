/*
 * Stands in for the system while the app runs under Robolectric. service keeps one created
 * instance per class, and answerBinds and deliver both use it, so a bound client and the started
 * intents reach the same object. deliver takes the intents Robolectric recorded from startService
 * and runs each through onStartCommand. After each one it idles the main looper and, for an
 * IntentService, the service's own looper. page registers responses and on its first call starts a
 * loopback HTTP server and points the JVM's http proxy at it. close stops the server and clears
 * those properties, so every host must be closed to leave the proxy unset.
 */
package quran.tilawatequran.YusufKalo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.Closeable;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the system's part for the app under Robolectric: one instance of each service, created
 * on first use, that receives the started intents and answers binds with its own binder; and a
 * local HTTP server that answers the app's remote URLs through the JVM's proxy setting.
 */
final class TestHost implements Closeable {

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Counts up across deliveries, so each onStartCommand gets a new start id, starting at 1.
	 */
	private int startId;
	private HttpServer server;
	/**
	 * Keyed by the full URL string; each value holds status, content type and body, in that order.
	 * It is concurrent because the server thread reads it while tests add pages.
	 */
	final Map<String, Object[]> pages = new ConcurrentHashMap<>();

	TestHost() {
		// Every data source plays for 10 s and is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			// create() runs onCreate once; the instance is then cached, and this class never
			// destroys it.
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	/** Answers bindService for the component with these actions (null: none) with its binder. */
	TestHost answerBinds(Class<? extends Service> cls, String... actions) {
		for (String action : actions) {
			// Robolectric looks the answer up by this intent, so the action and component must be
			// the ones the app binds with.
			Intent intent = new Intent(action, null, app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, cls), service(cls).onBind(intent));
		}
		return this;
	}

	/** Delivers the started services' intents in order, with the main looper run after each. */
	void deliver() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getAction() == null && intent.getExtras() == null) {
				continue; // Robolectric records a plain bind as a start too
			}
			try {
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				service.onStartCommand(intent, 0, ++startId);
				if (service instanceof IntentService) {
					// IntentService handles its intents on a private looper. Reflection reaches
					// that looper's field so it can be run here; a missing field ends in an
					// AssertionError.
					Field looper = IntentService.class.getDeclaredField("mServiceLooper");
					looper.setAccessible(true);
					shadowOf((Looper) looper.get(service)).idle();
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			// Idling after each intent lets the main-thread work it posted run. That work may
			// start more services, which the loop then picks up.
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Serves body for the http:// URL; the first call starts the server and sets the proxy. */
	TestHost page(String url, int status, String type, byte[] body) throws java.io.IOException {
		if (server == null) {
			// Port 0 lets the system pick a free port, which is read back when the proxy is set.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				// Through a proxy the request line carries the absolute URL, so the request URI
				// matches the keys passed to page.
				Object[] page = pages.get(exchange.getRequestURI().toString());
				// An unknown URL gets 404 with no body.
				byte[] data = page == null ? new byte[0] : (byte[]) page[2];
				if (page != null) {
					exchange.getResponseHeaders().set("Content-Type", (String) page[1]);
				}
				// A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
				// body of any length.
				exchange.sendResponseHeaders(page == null ? 404 : (Integer) page[0], data.length == 0 ? -1 : data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			});
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
		// Calling page again for the same URL replaces its response.
		pages.put(url, new Object[] {status, type, body});
		return this;
	}

	TestHost page(String url, String type, String body) throws java.io.IOException {
		return page(url, 200, type, body.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void close() {
		if (server != null) {
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
