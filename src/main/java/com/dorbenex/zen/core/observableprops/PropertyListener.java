/*
 * Base for all property listeners. It holds the property id the listener is registered under and a
 * name that appears in log messages. Subclasses implement onChange to receive the new value.
 */
package com.dorbenex.zen.core.observableprops;

public abstract class PropertyListener<T> {
    private int propertyId;
    private String name;

    public PropertyListener(int p, String name) {
        this.propertyId = p;
        this.name = name;
    }

    public abstract void onChange(int p, T value);

    public String getName() {
        return name;
    }

    public int getPropertyId() {
        return propertyId;
    }
}
