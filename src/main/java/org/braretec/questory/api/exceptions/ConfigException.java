/*
 * Checked exception for invalid JSON definitions; the requirement and reward registries rethrow it
 * as IllegalArgumentException.
 */
package org.braretec.questory.api.exceptions;

/**
 * Raised by a codec when a JSON definition is invalid.
 */
public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
