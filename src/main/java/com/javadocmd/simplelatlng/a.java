/*
 * Declares an empty package-private class with no members here.
 */
package com.javadocmd.simplelatlng;

class a { }
