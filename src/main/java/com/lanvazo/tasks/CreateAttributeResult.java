/*
 * Runs on the handler's thread after a create-attribute request and acts on its ApiResult. If the
 * result has an error with a 401 and this was a first attempt, it starts one more attempt through
 * UserRequest.createAttribute with retried true. A 200 or 201 body is parsed into a UserProfile
 * and committed through the task's editor.
 */
package com.lanvazo.tasks;

import com.lanvazo.ApiResult;
import com.lanvazo.UserProfile;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

class CreateAttributeResult implements Runnable {

    final CreateAttributeTask task;
    final ApiResult result;

    CreateAttributeResult(CreateAttributeTask task, ApiResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.getError() != null) {
            // On 401, retry once with a refreshed token
            if (result.getServerResponseCode() == 401 && !task.retried)
                try {
                    // Passing true makes the new task refresh the token before sending. Its
                    // retried flag is then true, so a second 401 ends below instead of looping.
                    UserRequest.createAttribute(task.activity, task.viewModel, true, task.editor, task.attribute);
                    return;
                } catch (Exception e) {
                    return;
                }
            // Any other error, including a 401 on an attempt that was already retried, is dropped
            // without notice.
            return;
        }

        if (result.getServerResponseCode() == 204)
            return;

        if (result.getServerResponseCode() == 200 || result.getServerResponseCode() == 201) {
            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();

            // The type token fixes UserProfile as the Gson target type.
            Type profileType = new CreateAttributeTypeToken(this).getType();
            UserProfile updated = gson.fromJson(result.getResult(), profileType);

            updated.commitUser(task.editor);
        }
    }
}
