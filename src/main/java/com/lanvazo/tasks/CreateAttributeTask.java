/*
 * Background job that creates a user attribute. On the executor thread it refreshes the token if
 * this is a retry, then sends the attribute's JSON as a POST through ApiClient. Both the response
 * and any thrown exception are wrapped in a CreateAttributeResult and posted to the handler, so
 * the result is handled on the handler's thread.
 */
package com.lanvazo.tasks;

import android.content.SharedPreferences;
import android.os.Handler;

import app.playground.ui.PlaygroundViewModel;

import com.lanvazo.ApiResult;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.UserAttribute;
import com.lanvazo.activities.MainActivity;

import java.net.HttpURLConnection;

class CreateAttributeTask implements Runnable {

    /**
     * True only for the second attempt made after a 401. It triggers the token refresh in run, and
     * it stops CreateAttributeResult from retrying again.
     */
    final boolean retried;
    MainActivity activity;
    /**
     * Passed straight to ApiClient.request; tasks started from UserRequest get null here.
     */
    HttpURLConnection connection;
    Handler handler;
    SharedPreferences.Editor editor;
    PlaygroundViewModel viewModel;
    UserAttribute attribute;

    CreateAttributeTask(boolean retried, MainActivity activity, UserAttribute attribute, HttpURLConnection connection, Handler handler, PlaygroundViewModel viewModel, SharedPreferences.Editor editor) {
        this.retried = retried;
        this.activity = activity;
        this.attribute = attribute;
        this.connection = connection;
        this.handler = handler;
        this.viewModel = viewModel;
        this.editor = editor;
    }

    @Override
    public void run() {
        try {
            // The refresh runs before getUserInfo is read, so the ApiClient is built from the
            // state after the refresh.
            if (retried)
                activity.refreshToken();

            ApiClient apiClient = new ApiClient(activity.getUserInfo());

            // The attribute is serialized here, off the main thread. A throw from toJson or from
            // the request is posted as the error.
            ApiResult result = apiClient.request("POST", PlaygroundConstants.JSON_API_URL + "user/:user_id/attribute", attribute.toJson(), true, connection);

            handler.post(new CreateAttributeResult(this, result));
        } catch (Exception e) {
            handler.post(new CreateAttributeResult(this, new ApiResult(e)));
        }
    }
}
