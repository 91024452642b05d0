package com.lanvazo;

/**
 * The older API's reply envelope, {"data": ...}.
 */
public class ApiResponse<T> {
    private T data;

    public T getData() {
        return data;
    }
}
