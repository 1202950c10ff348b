package eu.talvirix.cache;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import eu.talvirix.util.TalviRixUtils;

/**
 * A cache that expires the least recently used entries first.
 *
 * @param <K> is key type
 * @param <V> is the value type.
 */
public class LruCache<K, V> {

  /**
   * The underlying data structure
   */
  private final Map<K, V> map;

  /**
   * Simple optional tag for logging purposes
   */
  private String tag;

  /**
   * Creates a new cache with the given max capacity.
   *
   * @param capacity is the max number of entries in the cache.
   */
  public LruCache(final int capacity) {
    // Access order (the third argument, true) makes get count as a use. The entry least recently
    // read or written is evicted first.
    map = new LinkedHashMap<K, V>(capacity, .75F, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // This is checked after each insert, so at most one entry is dropped per put. With
        // capacity 0, the new entry itself is removed at once.
        boolean res = size() > capacity;

        if (res && tag != null) {
          TalviRixUtils.log(Log.DEBUG, "Expiring " + tag + "..");
        }

        return res;
      }
    };
  }

  /**
   * Creates a new cache with the given max capacity and a tag.
   *
   * @param capacity is the max number of entries in the cache.
   */
  public LruCache(final int capacity, String tag) {
    this(capacity);

    // The tag is set after construction, so evictions are logged only when a tag was given.
    this.tag = tag;
  }

  /**
   * Adds an entry to this cache. The expiration order is determined by the
   * order of access.
   *
   * @param key   is the entry key.
   * @param value is the entry value.
   */
  public void put(K key, V value) {
    synchronized (map) {
      map.put(key, value);
    }
  }

  /**
   * Returns the entry associated with key, or null if there is no cached
   * value for key.
   *
   * @param key is the entry key.
   * @return the entry's value associated to key.
   */
  public V get(K key) {
    // Reads lock too, because in access order get reorders the map.
    synchronized (map) {
      return map.get(key);
    }
  }

  /**
   * Removes the cached value for to specified key. Null key supported.
   *
   * @param key the key.
   * @return the prior value mapped to key.
   */
  public V remove(K key) {
    synchronized (map) {
      return map.remove(key);
    }
  }

}
