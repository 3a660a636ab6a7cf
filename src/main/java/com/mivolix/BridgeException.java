/*
 * Checked exception type that carries a message and, through the second constructor, an underlying
 * cause.
 */
package com.mivolix;

public class BridgeException extends Exception {
    public BridgeException(String errorMessage) {
        super(errorMessage);
    }

    public BridgeException(String errorMessage, Throwable exception) {
        super(errorMessage, exception);
    }
}
