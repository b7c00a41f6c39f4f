/*
 * Wraps each value in a SoftReference inside a HashMap locked per instance. put reports the
 * replaced value only if it has not been collected yet, so a collected old value reads the same as
 * no old mapping.
 */
package com.dorbenex.zen.utlis;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A map whose values are held softly, so the garbage collector may drop them under memory
 * pressure; a dropped value reads as null.
 */
public class SoftHashMap<K, V> {

	private final HashMap<K, SoftReference<V>> map = new HashMap<K, SoftReference<V>>();

	public synchronized V put(K key, V value) {
		SoftReference<V> old = map.put(key, new SoftReference<V>(value));
		return old == null ? null : old.get();
	}

	public synchronized V get(Object key) {
		SoftReference<V> ref = map.get(key);
		if (ref == null) {
			return null;
		}
		V value = ref.get();
		// A cleared entry is removed only when its key is read, so dead references stay in the map
		// until then; a null value put in is pruned the same way.
		if (value == null) {
			map.remove(key);
		}
		return value;
	}
}
