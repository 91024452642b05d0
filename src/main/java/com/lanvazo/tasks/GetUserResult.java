/*
 * Handles the get-user response on the handler's thread. A first 401 error starts one retry
 * through UserRequest.getUser with retried true. Other errors and a 204 are ignored. A 200 body is
 * parsed into a UserProfile and committed through the task's editor.
 */
package com.lanvazo.tasks;

import com.lanvazo.ApiResult;
import com.lanvazo.UserProfile;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

class GetUserResult implements Runnable {

    final GetUserTask task;
    final ApiResult result;

    GetUserResult(GetUserTask task, ApiResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.getError() != null) {
            // On 401, retry once with a refreshed token
            if (result.getServerResponseCode() == 401 && !task.retried)
                try {
                    // The retry reuses the same view model and editor, so its result is committed
                    // the same way.
                    UserRequest.getUser(task.activity, task.viewModel, true, task.editor);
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

            Type profileType = new GetUserTypeToken(this).getType();
            UserProfile updated = gson.fromJson(result.getResult(), profileType);

            updated.commitUser(task.editor);
        }
    }
}
