// Stand-in for Google Play services: names a service API a client adds (only its identity matters).
package com.google.android.gms.common.api;

public final class Api {
}
