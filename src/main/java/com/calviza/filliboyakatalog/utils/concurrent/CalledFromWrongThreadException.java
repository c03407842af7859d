/*
 * Unchecked exception that carries only a message and adds no fields or behavior of its own.
 */
package com.calviza.filliboyakatalog.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {

    private static final long serialVersionUID = -2198043386254966905L;

    public CalledFromWrongThreadException(String msg) {
        super(msg);
    }

}
