/*
 * Unchecked exception for failed acquisition and for errors wrapped around a locked call.
 */
package com.alnerex.exception;

public class LockException extends RuntimeException {
    public LockException(){}
    public LockException(String message){
        super(message);
    }
    public LockException(String message, Throwable cause){
        super(message, cause);
    }
}
