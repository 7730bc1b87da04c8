/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.braromex.svcapture.model;

public class FantagError extends RuntimeException {
    public FantagError(String str) {
        super(str);
    }
}
