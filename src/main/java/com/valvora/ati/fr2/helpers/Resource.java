/*
 * Immutable wrapper that pairs optional data with a status and, for errors, a message. Instances
 * come only from the static factories, because the constructor is private.
 */
package com.valvora.ati.fr2.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A value together with its loading state. statusCode is the HTTP status (499 when offline), or
 * null when the error carries none.
 */
public class Resource<T> {

    public enum Status {
        SUCCESS, ERROR, LOADING
    }

    @NonNull
    public final Status status;
    @Nullable
    public final T data;
    @Nullable
    public final String message;
    @Nullable
    public final Integer statusCode;

    private Resource(@NonNull Status status, @Nullable T data, @Nullable String message, @Nullable Integer statusCode) {
        this.status = status;
        this.data = data;
        this.message = message;
        this.statusCode = statusCode;
    }

    public static <T> Resource<T> success(@Nullable T data) {
        return new Resource<>(Status.SUCCESS, data, null, null);
    }

    /**
     * The two-argument error leaves statusCode null; NetworkBoundResource uses it when a failure
     * has no HTTP code.
     */
    public static <T> Resource<T> error(String msg, @Nullable T data) {
        return new Resource<>(Status.ERROR, data, msg, null);
    }

    public static <T> Resource<T> error(String msg, @Nullable T data, int statusCode) {
        return new Resource<>(Status.ERROR, data, msg, statusCode);
    }

    /**
     * A loading value may still carry data, such as cached rows shown while a fetch runs.
     */
    public static <T> Resource<T> loading(@Nullable T data) {
        return new Resource<>(Status.LOADING, data, null, null);
    }
}
