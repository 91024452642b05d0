package com.lanvazo;

/**
 * A background result or the exception that took its place; the other one stays null.
 */
public class ResultOrError<T> {
    private T result;
    private Exception error;

    public ResultOrError(T result) {
        this.result = result;
    }

    public ResultOrError(Exception error) {
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }
}
