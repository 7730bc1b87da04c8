/*
 * Three states a load can be in: it succeeded, it failed, or it is still running.
 */
package com.braromex.svcapture.api;

public enum Status {
    SUCCESS,
    ERROR,
    LOADING
}
