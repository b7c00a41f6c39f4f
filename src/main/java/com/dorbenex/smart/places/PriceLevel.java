/*
 * Ordinal 0 is FREE and ordinal 4 is VERY_EXPENSIVE; the saved form uses the names, not the
 * ordinals.
 */
package com.dorbenex.smart.places;

/**
 * Price level of a place. PlacesFetchTask maps the details' 0-4 price_level onto the declaration
 * order, so the order must stay as it is.
 */
public enum PriceLevel {
    FREE,
    INEXPENSIVE,
    MODERATE,
    EXPENSIVE,
    VERY_EXPENSIVE
}
