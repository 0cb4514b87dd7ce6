/*
 * Holds values in memory by key, each behind a soft reference, so the garbage collector may
 * reclaim values under memory pressure and get then returns null just as for a missing key.
 */
package com.brarobex.android.utils.cache;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryCache<K, V> {
  private Map<K, SoftReference<V>> mCache = Collections
      .synchronizedMap(new HashMap<K, SoftReference<V>>());

  public void clearCache() {
    mCache.clear();
  }

  public V get(final K id) {
    V o;
    if (!mCache.containsKey(id)) {
      o = null;
    } else {
      final SoftReference<V> object = mCache.get(id);
      // A clearCache on another thread may have removed the entry since containsKey.
      o = object == null ? null : object.get();
    }

    return o;
  }

  public void put(final K id, final V object) {
    // Putting an existing key replaces its earlier reference.
    mCache.put(id, new SoftReference<V>(object));
  }
}
