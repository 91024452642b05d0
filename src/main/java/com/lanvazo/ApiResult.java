/*
 * Carries the outcome of a server call: an exception, a result string, or either one with the
 * server's response code. Any field a constructor does not set stays null, or 0 for the response
 * code.
 */
package com.lanvazo;

public class ApiResult {
    private Exception error;
    private String result;
    private int serverResponseCode;


    /**
     * Leaves result null and the response code 0.
     */
    public ApiResult(Exception e) {
        this.error = e;
    }

    public Exception getError() {
        return error;
    }

    public String getResult() {
        return result;
    }

    public int getServerResponseCode(){
        return serverResponseCode;
    }

    public void setServerResponseCode(int newServerResponseCode)
    {
        this.serverResponseCode = newServerResponseCode;
    }

    public ApiResult(Exception e, int newServerResponseCode) {
    this.error = e;
    this.serverResponseCode = newServerResponseCode;
}
    public ApiResult(Exception e, String result) {
        this.error = e;
        this.result = result;
    }

    public ApiResult(String result, int serverResponseCode) {
        this.result = result;
        this.serverResponseCode = serverResponseCode;
    }

}
