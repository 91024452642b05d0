/*
 * Background job that fetches the current user. If retried is set, it refreshes the token first.
 * It then sends a GET to the user endpoint through ApiClient and posts a GetUserResult to the
 * handler, carrying either the response or an ApiResult that wraps the exception.
 */
package com.lanvazo.tasks;

import android.content.SharedPreferences;
import android.os.Handler;

import app.playground.ui.PlaygroundViewModel;

import com.lanvazo.ApiResult;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.activities.MainActivity;

import java.net.HttpURLConnection;

class GetUserTask implements Runnable {

    final boolean retried;
    MainActivity activity;
    HttpURLConnection connection;
    Handler handler;
    SharedPreferences.Editor editor;
    /**
     * Not read in run; it is carried so that GetUserResult can hand it to a retry.
     */
    PlaygroundViewModel viewModel;

    GetUserTask(boolean retried, MainActivity activity, HttpURLConnection connection, Handler handler, PlaygroundViewModel viewModel, SharedPreferences.Editor editor) {
        this.retried = retried;
        this.activity = activity;
        this.connection = connection;
        this.handler = handler;
        this.viewModel = viewModel;
        this.editor = editor;
    }

    @Override
    public void run() {
        try {
            if (retried)
                activity.refreshToken();

                ApiClient apiClient = new ApiClient(activity.getUserInfo());

                // The connection is null when the task comes from UserRequest.
                ApiResult result = apiClient.request("GET", PlaygroundConstants.JSON_API_URL + "user/", "", true, connection);

                handler.post(new GetUserResult(this, result));
            } catch (Exception e) {
                // An exception anywhere above reaches GetUserResult as the error.
                handler.post(new GetUserResult(this, new ApiResult(e)));
            }
    }
}
