/*
 * Interface fields are implicitly public static final, so callers read these as constants by name
 * or through a static import.
 */
package constants;

/**
 * The number of data fields of each smart entry type; SDK_Instrumentation multiplies signal counts
 * by them.
 */
public interface InstrumentationConstants {
	int SmartWeatherFields = 14;
	int SmartActivityFields = 3;
	int SmartLocationFields = 7;
	int SmartAddressFields = 8;
	int SmartPlacesFields = 15;
	int SmartPeopleFields = 7;
}
