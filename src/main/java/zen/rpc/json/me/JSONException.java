/*
 * Copies the cause's message into its own, so getMessage shows the org.json text.
 */
package zen.rpc.json.me;

/**
 * Thrown when JSON text cannot be parsed, or a value is missing or of the wrong type.
 */
public class JSONException extends Exception {

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
