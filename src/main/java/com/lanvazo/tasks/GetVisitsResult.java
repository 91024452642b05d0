/*
 * Handles the visits response on the handler's thread and rebuilds the view model's added
 * playground ids. A first 401 error retries once with a refreshed token. Other errors and a 204
 * leave the ids as they were. A 200 body, parsed as a list of Review, replaces them.
 */
package com.lanvazo.tasks;

import com.lanvazo.ApiResult;
import com.lanvazo.Review;

import java.lang.reflect.Type;
import java.util.ArrayList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

class GetVisitsResult implements Runnable {

    final GetVisitsTask task;
    final ApiResult result;

    GetVisitsResult(GetVisitsTask task, ApiResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.getError() != null) {
            // On 401, retry once with a refreshed token
            if (result.getServerResponseCode() == 401 && !task.retried)
                try {
                    VisitRequest.getVisits(task.activity, task.viewModel, true);
                    return;
                } catch (Exception e) {
                    return;
                }
            return;
        }

        if (result.getServerResponseCode() == 204)
            return;

        if (result.getServerResponseCode() == 200) {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();

            Type visitListType = new GetVisitsTypeToken(this).getType();
            ArrayList<Review> updated = gson.fromJson(result.getResult(), visitListType);

            // Clearing before the loop makes the ids match this response exactly. For example, old
            // ids 3 and 7 plus a body with playground ids 7 and 9 leave only 7 and 9 added.
            task.viewModel.clearAddedIds();
            for (Review userVisit : updated) {
                task.viewModel.addAddedId(userVisit.playground_id);
            }
        }
    }
}
