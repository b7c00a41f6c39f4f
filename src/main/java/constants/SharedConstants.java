/*
 * Holds only a nested enum; interface members are implicitly public static, so callers name it
 * SharedConstants.DB_KVP.
 */
package constants;

/**
 * Constants shared by the SDK's services.
 */
public interface SharedConstants {

	/**
	 * The key-value databases; name() is the database name, so a constant must not be renamed.
	 */
	enum DB_KVP {
		db_kvp_DORBENEX_SYSTEM,
		db_kvp_DORBENEX_POP,
		db_kvp_SmartServicesState,
		db_kvp_SmartWeatherCurLocWeatherReport
	}
}
