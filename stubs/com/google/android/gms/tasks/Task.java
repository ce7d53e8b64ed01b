/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks): the outcome of a
 * Play-services call, either a result or the exception it failed with. Made by Tasks.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * The result, or the failure thrown as itself when it is of the given type.
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception == null)
            return result;
        if (exceptionType.isInstance(exception))
            throw exceptionType.cast(exception);
        throw new IllegalStateException(exception);
    }
}
