/*
 * Stand-in for the Tapjoy SDK (not available here; it never connects and has no content): TJError.
 */
package com.tapjoy;

public class TJError {

    public int code;
    public String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
