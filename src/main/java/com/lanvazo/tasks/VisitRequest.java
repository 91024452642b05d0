/*
 * Starts the visits fetch on a new single-thread executor that is shut down once the task is
 * submitted, with results posted to a main-looper Handler. After a first 401, GetVisitsResult
 * calls getVisits again with retried true.
 */
package com.lanvazo.tasks;

import android.os.Handler;
import android.os.Looper;

import app.playground.ui.PlaygroundViewModel;

import com.lanvazo.activities.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VisitRequest {

    public static void getVisits(MainActivity activity, PlaygroundViewModel viewModel, boolean retried) {
        ExecutorService myExecutor = Executors.newSingleThreadExecutor();
        Handler myHandler = new Handler(Looper.getMainLooper());
        myExecutor.execute(new GetVisitsTask(retried, activity, null, myHandler, viewModel));
        myExecutor.shutdown();
    }

}
