/*
 * Lets a caller in the same process reach a service object; because the binder holds it only
 * weakly, serviceRef.get() returns null once the service has been collected.
 */
package quran.tilawatequran.YusufKalo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a service running in the same process. Clients reach the service
 * through serviceRef; the weak reference does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
