package com.dorbenex.zen.core.db;

/**
 * defines the constants for the database
 * 
 */
public interface DBConstantsIF {

    /**
     * The version of the database schema that this code understands
     */
    public static final int DbVersion = 1;

}
