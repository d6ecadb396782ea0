/*
 * Checked exception for packet payloads a codec cannot decode; it can also carry the underlying
 * cause.
 */
package org.braretec.questory.api.exceptions;

/**
 * Raised by a codec when a packet payload cannot be decoded.
 */
public class NetworkDecodeException extends Exception {
    public NetworkDecodeException(String message) {
        super(message);
    }

    public NetworkDecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
