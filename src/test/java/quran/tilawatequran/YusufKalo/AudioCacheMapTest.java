/*
 * Checks AudioCacheMap on its own. Each test builds maps through map(), whose eviction listener
 * logs every removal into deleted, and puts real files in the folder that setUp names. The first
 * test fills a map past its capacity and follows which entry is evicted. The second merges two
 * maps in both directions.
 */
package quran.tilawatequran.YusufKalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import quran.tilawatequran.YusufKalo.CacheItem.CacheItemStatus;

/** The rules of the download cache's map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * One "key filename ok" string per eviction the listener reports, in order.
	 */
	private final List<String> deleted = new ArrayList<>();

	@Before
	public void setUp() {
		// cacheDirectory is static, so it is set before each test; download() creates its files
		// under it.
		AudioCacheMap.cacheDirectory = new File(app.getFilesDir(), "audio_cache").getPath();
		new File(AudioCacheMap.cacheDirectory).mkdirs();
	}

	@Test
	public void pastItsCapacityTheLeastRecentlyUsedUnpinnedEntryGoes() throws Exception {
		AudioCacheMap map = map(3);
		File a = download(map, "http://audio.example.com/a.mp3");
		File b = download(map, "http://audio.example.com/b.mp3");
		map.setPinned("pinned", true);
		// Reading a touches it, so b becomes the least recently used entry, and "pinned" cannot be
		// evicted.
		map.getStatus("http://audio.example.com/a.mp3");
		// A fourth entry over a capacity of 3 evicts b: its file is deleted and the listener
		// reports true.
		map.setStatus("queued", CacheItemStatus.QUEUED);
		assertFalse(map.isCached("http://audio.example.com/b.mp3"));
		assertFalse(b.exists());
		assertTrue(a.exists());
		assertEquals("[http://audio.example.com/b.mp3 b.mp3 true]", deleted.toString());

		// With every other entry pinned, the one just written stays, over capacity.
		map.setPinned("http://audio.example.com/a.mp3", true);
		map.setPinned("queued", true);
		// a, "pinned" and "queued" are all pinned now, so adding "new" evicts nothing and the map
		// holds four entries.
		map.setStatus("new", CacheItemStatus.QUEUED);
		assertTrue(map.isCached("new"));
		assertEquals(1, deleted.size());
	}

	@Test
	public void mergeKeepsTheNewerState() throws Exception {
		AudioCacheMap older = map(10);
		older.setStatus("a", CacheItemStatus.DOWNLOADED);
		older.setStatus("b", CacheItemStatus.QUEUED);
		Thread.sleep(5); // a later change
		AudioCacheMap newer = map(10);
		newer.setProgressAndStatusImpl("b", 5000, CacheItemStatus.PAUSED);

		// a exists only in older and is adopted; for b, newer's later PAUSED wins.
		newer.mergeFrom(older);
		assertEquals(CacheItemStatus.DOWNLOADED, newer.getStatus("a"));
		assertEquals(CacheItemStatus.PAUSED, newer.getStatus("b"));
		// Merging the other way replaces older's QUEUED b, progress included.
		older.mergeFrom(newer);
		assertEquals(CacheItemStatus.PAUSED, older.getStatus("b"));
		assertEquals(5000, older.getProgress("b"));
	}

	private AudioCacheMap map(int capacity) {
		return new AudioCacheMap(capacity, (key, path, ok) -> deleted.add(key + " " + new File(path).getName() + " " + ok));
	}

	/** A downloaded, unpinned file of the uri in the cache folder. */
	private static File download(AudioCacheMap map, String uri) throws IOException {
		// createTempPath names the file after the uri, which is why the eviction log shows b.mp3.
		File file = new File(map.createTempPath(uri));
		assertTrue(file.createNewFile());
		map.setFilePath(uri, file.getPath());
		return file;
	}
}
