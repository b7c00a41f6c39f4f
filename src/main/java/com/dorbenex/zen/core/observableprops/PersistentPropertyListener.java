/*
 * Marks a PropertyListener as one that the persistent manager accepts.
 */
package com.dorbenex.zen.core.observableprops;

public abstract class PersistentPropertyListener<T> extends PropertyListener<T>{

    public PersistentPropertyListener(int p, String name) {
        super(p, name);
    }
}
