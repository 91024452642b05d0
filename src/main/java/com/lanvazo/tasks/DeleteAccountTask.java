/*
 * Background job that sends a DELETE to the user's account endpoint, refreshing the token first
 * when it is a retry. It posts a DeleteAccountResult to the handler, carrying either the server's
 * ApiResult or one that wraps the thrown exception.
 */
package com.lanvazo.tasks;

import android.os.Handler;

import com.lanvazo.ApiResult;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.activities.MainActivity;

import java.net.HttpURLConnection;

class DeleteAccountTask implements Runnable {

    final boolean retried;
    MainActivity activity;
    HttpURLConnection connection;
    Handler handler;
    /**
     * Receives the final outcome on the handler's thread through DeleteAccountResult; a retry
     * carries the same callback forward.
     */
    UserRequest.DeleteAccountCallback callback;

    DeleteAccountTask(boolean retried, MainActivity activity, HttpURLConnection connection, Handler handler, UserRequest.DeleteAccountCallback callback) {
        this.retried = retried;
        this.activity = activity;
        this.connection = connection;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            if (retried)
                activity.refreshToken();

            ApiClient apiClient = new ApiClient(activity.getUserInfo());

            // The path keeps the :user_id segment as written, and the request body is empty.
            ApiResult result = apiClient.request("DELETE", PlaygroundConstants.JSON_API_URL + "user/:user_id/", "", true, connection);

            handler.post(new DeleteAccountResult(this, result));
        } catch (Exception e) {
            // A step that throws is reported as a failed delete.
            handler.post(new DeleteAccountResult(this, new ApiResult(e)));
        }
    }
}
