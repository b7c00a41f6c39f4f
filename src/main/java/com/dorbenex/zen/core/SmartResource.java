package com.dorbenex.zen.core;

/**
 * A common interface for all SmartResource objects
 */
public interface SmartResource
{ }
