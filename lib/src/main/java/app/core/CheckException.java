/*
 * Checked exception that carries an integer code alongside the message; the code is readable
 * through getCode.
 */
package app.core;

public class CheckException extends Exception {
    public final int code;

    public CheckException(int code, String message) {

        super(message);
        this.code = code;
    }

    public CheckException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {

        return code;
    }
}
