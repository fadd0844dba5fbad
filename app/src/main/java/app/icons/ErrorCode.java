/*
 * Error kinds, each carrying a fixed string code returned by getCode.
 */
package app.icons;

public enum ErrorCode {
    NoRequiredParam("1"),
    PackageNameEmpty("2"),
    UnexpectedNull("3"),
    ;

    public final String code;

    ErrorCode(String code) {
        this.code = code;
    }
    
    public final String getCode() {
        return code;
    }
}
