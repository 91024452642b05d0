/*
 * Handles the delete-account response on the handler's thread and reports to the caller's
 * callback. A 204 reports true. An error that is not retried reports false. A first 401 starts one
 * retry, which refreshes the token.
 */
package com.lanvazo.tasks;

import com.lanvazo.ApiResult;

class DeleteAccountResult implements Runnable {

    final DeleteAccountTask task;
    final ApiResult result;

    DeleteAccountResult(DeleteAccountTask task, ApiResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.getError() != null) {
            // On 401, retry once with a refreshed token
            if (result.getServerResponseCode() == 401 && !task.retried)
                try {
                    UserRequest.deleteAccount(task.activity, true, task.callback);
                    return;
                } catch (Exception e) {
                    return;
                }
            task.callback.onResult(false);
            return;
        }
        // A success code other than 204 calls no callback.
        if (result.getServerResponseCode() == 204)
        {
            task.callback.onResult(true);
        }
    }

}
