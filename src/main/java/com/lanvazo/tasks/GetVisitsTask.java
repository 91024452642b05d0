/*
 * Background job that fetches the user's visits. It refreshes the token first on a retry, then
 * sends a GET to the visits endpoint through ApiClient. It posts a GetVisitsResult to the handler,
 * carrying either the response or the wrapped exception.
 */
package com.lanvazo.tasks;

import android.os.Handler;

import app.playground.ui.PlaygroundViewModel;

import com.lanvazo.ApiResult;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.activities.MainActivity;

import java.net.HttpURLConnection;

class GetVisitsTask implements Runnable {

    final boolean retried;
    MainActivity activity;
    HttpURLConnection connection;
    Handler handler;
    /**
     * The view model is not touched on this worker thread; only GetVisitsResult updates it, later,
     * on the handler's thread.
     */
    PlaygroundViewModel viewModel;

    GetVisitsTask(boolean retried, MainActivity activity, HttpURLConnection connection, Handler handler, PlaygroundViewModel viewModel) {
        this.retried = retried;
        this.activity = activity;
        this.connection = connection;
        this.handler = handler;
        this.viewModel = viewModel;
    }

    @Override
    public void run() {
        try {
            if (retried)
                activity.refreshToken();

            ApiClient apiClient = new ApiClient(activity.getUserInfo());

            ApiResult result = apiClient.request("GET", PlaygroundConstants.JSON_API_URL + "user/:user_id/visit/", "", true, connection);

            handler.post(new GetVisitsResult(this, result));
        } catch (Exception e) {
            // A step that throws reaches GetVisitsResult as the error, so the view model keeps its
            // previous ids.
            handler.post(new GetVisitsResult(this, new ApiResult(e)));
        }
    }
}
