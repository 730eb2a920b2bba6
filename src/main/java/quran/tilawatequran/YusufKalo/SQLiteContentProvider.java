/*
 * Abstract ContentProvider base holding a per-thread Boolean flag.
 */
package quran.tilawatequran.YusufKalo;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> threadLocalFlag = new ThreadLocal<>();

}
