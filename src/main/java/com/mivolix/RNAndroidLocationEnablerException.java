/*
 * A checked exception that carries a message and, optionally, the underlying cause it wraps.
 */
package com.mivolix;

public class RNAndroidLocationEnablerException extends Exception {


    public RNAndroidLocationEnablerException(String message, Throwable underlyingException) {
        super(message, underlyingException);
    }

    public RNAndroidLocationEnablerException(String message) {
        super(message);
    }



}
