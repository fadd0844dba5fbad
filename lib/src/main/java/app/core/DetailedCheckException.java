/*
 * CheckException subclass whose only constructor requires a cause alongside the code and message.
 */
package app.core;

public class DetailedCheckException extends CheckException {

    public DetailedCheckException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
