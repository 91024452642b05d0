/*
 * Entry points that start each user request off the main thread. Each method creates a
 * single-thread executor and a Handler on the main looper, then submits a task with a null
 * connection. The executor is shut down right away, which still lets the submitted task finish.
 * The task posts its result object to that handler, so result handling and any retry run on the
 * main thread, and retries re-enter these methods with retried true.
 */
package com.lanvazo.tasks;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.playground.ui.PlaygroundViewModel;

import com.lanvazo.UserAttribute;
import com.lanvazo.activities.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserRequest {

    /**
     * Receives true only after a 204 delete response, and false for an error that does not lead to
     * a retry.
     */
    public interface DeleteAccountCallback
    {
        public void onResult(boolean result);
    }

    public static void getUser(MainActivity activity, PlaygroundViewModel viewModel, boolean retried, SharedPreferences.Editor editor) {
        ExecutorService myExecutor = Executors.newSingleThreadExecutor();
        Handler myHandler = new Handler(Looper.getMainLooper());
        myExecutor.execute(new GetUserTask(retried, activity, null, myHandler, viewModel, editor));
        myExecutor.shutdown();
    }

    public static void createAttribute(MainActivity activity, PlaygroundViewModel viewModel, boolean retried, SharedPreferences.Editor editor, UserAttribute attribute) {
        ExecutorService myExecutor = Executors.newSingleThreadExecutor();
        Handler myHandler = new Handler(Looper.getMainLooper());
        myExecutor.execute(new CreateAttributeTask(retried, activity, attribute, null, myHandler, viewModel, editor));
        myExecutor.shutdown();
    }

    public static void deleteAccount(MainActivity activity, boolean retried, DeleteAccountCallback callback) {
        ExecutorService myExecutor = Executors.newSingleThreadExecutor();
        Handler myHandler = new Handler(Looper.getMainLooper());
        myExecutor.execute(new DeleteAccountTask(retried, activity, null, myHandler, callback));
        myExecutor.shutdown();
    }

}
