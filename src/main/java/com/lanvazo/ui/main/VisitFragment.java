/*
 * Shows the signed-in user's playground visits in a list. onResume either starts loadVisits, when
 * the host activity reports a login, or shows a bottom sheet leading to the login screen.
 * loadVisits sends the GET request on a background executor and posts the result to the main
 * thread, where it fills the list, records each visit's playground id in the activity-scoped view
 * model and toggles the empty-state text. A 401 answer triggers one retry with a token refresh,
 * bounded by the alreadyRefreshed flag.
 */
package com.lanvazo.ui.main;

import app.playground.ui.PlaygroundViewModel;
import app.playground.ui.VisitAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.reflect.TypeToken;
import com.lanvazo.ApiResult;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.PlaygroundUtils;
import com.lanvazo.R;
import com.lanvazo.Review;
import com.lanvazo.activities.MainActivity;
import com.lanvazo.activities.UserLoginActivity;
import com.lanvazo.tasks.ApiClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VisitFragment extends Fragment {

    /**
     * Scoped to the activity, the same instance SettingsFragment resets on sign-out.
     */
    PlaygroundViewModel viewModel;

    TextView noVisitsText;
    RecyclerView visitsList;
    /**
     * Replaced as a whole by each successful load.
     */
    ArrayList<Review> visits;
    private ProgressBar loadingProgressBar;

    /**
     * Kept so the sheet can be dismissed when login is chosen or a new sheet replaces it.
     */
    private BottomSheetDialog loginDialog;

    /**
     * Starts login with request code 10 and closes the sheet; when login returns, onResume runs
     * again and loads visits if the activity now reports a login.
     */
    private void onLoginClicked(View v) {
        Intent intent = new Intent(getContext(), UserLoginActivity.class);
        startActivityForResult(intent, 10);
        loginDialog.dismiss();
    }

    /**
     * alreadyRefreshed is false on the first attempt and true on the single retry, where the token
     * is refreshed before the request, so a repeated 401 cannot loop.
     */
    final void loadVisits(boolean alreadyRefreshed) {
        setLoadingVisibility(View.VISIBLE);
        // The request runs off the main thread on a new single-thread executor per call, shut down
        // once the request is queued. Results are applied on the main looper through the handler.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (alreadyRefreshed) {
                        ((MainActivity) getActivity()).refreshToken();
                    }
                    // The client is built on the worker thread from the activity's current user
                    // info, so a retry picks up the refreshed token.
                    ApiClient client = new ApiClient(((MainActivity) requireActivity()).getUserInfo());
                    String endPoint = PlaygroundConstants.JSON_API_URL + "user/:user_id/visit/";
                    ApiResult result = client.request("GET", endPoint, "", true, null);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The user may have left the screen while the request ran.
                            if (!isAdded()) return;
                            if (result.getError() != null) {
                                // Example: a first 401 with alreadyRefreshed false calls
                                // loadVisits(true); if that also gets 401, the condition fails and
                                // the else branch reports the error.
                                if (result.getServerResponseCode() == 401 && !alreadyRefreshed) {
                                    try {
                                        // The retry shows the loader again and its answer hides it.
                                        loadVisits(true);
                                        return;
                                    } catch (Exception f) {
                                    }
                                } else {
                                    PlaygroundUtils.systemProblem(requireActivity(), result.getError());
                                    noVisitsText.setVisibility(View.VISIBLE);
                                }
                            } else if (result.getServerResponseCode()== HttpURLConnection.HTTP_NO_CONTENT) {
                                noVisitsText.setVisibility(View.VISIBLE);
                            } else if (result.getServerResponseCode() == HttpURLConnection.HTTP_OK) {
                                GsonBuilder builder = new GsonBuilder();
                                Gson gson = builder.create();
                                Type type = new TypeToken<ArrayList<Review>>(){}.getType();

                                // The body is parsed as a JSON array of Review objects.
                                ArrayList<Review> returnedVisits = gson.fromJson(result.getResult(), type);
                                visits = returnedVisits;
                                // The ids are rebuilt from the fresh list, so ids of visits no
                                // longer returned do not stay behind.
                                viewModel.clearAddedIds();
                                for (Review review : visits) {
                                    viewModel.addAddedId(review.playground_id);
                                }
                                // The empty text follows the view model's id count, not the list
                                // itself.
                                if (viewModel.getAddedIds().size() > 0) {
                                    noVisitsText.setVisibility(View.GONE);
                                } else {
                                    noVisitsText.setVisibility(View.VISIBLE);
                                }
                                VisitAdapter adapter = new VisitAdapter(visits);
                                visitsList.setAdapter(adapter);
                            }
                            // The loader is hidden after every response branch but the one that
                            // starts a retry.
                            setLoadingVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    // A failure before the answer is shown as a problem and hides the loader.
                    handler.post(() -> showFailure(e));
                }
            }
        });
        // shutdown lets the queued task finish and only stops new work, so each call leaves no
        // idle thread behind.
        executor.shutdown();
    }

    /**
     * Runs on the main thread after the request, with the same isAdded check as the response path.
     */
    private void showFailure(Exception e) {
        if (!isAdded()) return;
        PlaygroundUtils.systemProblem(requireActivity(), e);
        setLoadingVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_visit, container, false);

        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.playground_visits);
        viewModel = new ViewModelProvider(requireActivity()).get(PlaygroundViewModel.class);
        visitsList = view.findViewById(R.id.visits_log);
        RecyclerView.LayoutManager llManager = new LinearLayoutManager(requireActivity());
        visitsList.setLayoutManager(llManager);
        loadingProgressBar = view.findViewById(R.id.visits_loader);
        noVisitsText = view.findViewById(R.id.no_visits);
        return view;
    }

    @Override
    public void onResume() {
        // Get the visits from the server
        if (((MainActivity)requireActivity()).isLoggedIn()) {
            loadVisits(false);
        } else {
            // A new sheet is built on each resume while signed out, in place of the one before.
            // Its button opens login and dismisses it.
            if (loginDialog != null) loginDialog.dismiss();
            loginDialog = new BottomSheetDialog(getContext());
            loginDialog.setContentView(R.layout.dialog_login);
            TextView tv = loginDialog.findViewById(R.id.sign_in_header);
            tv.setText(R.string.register_visit);
            Button gotoLoginButton = loginDialog.findViewById(R.id.go_to_login);
            gotoLoginButton.setOnClickListener(this::onLoginClicked);
            loginDialog.show();
        }
        super.onResume();
    }

    /**
     * Needs onCreateView to have run, since the progress bar is bound there.
     */
    public void setLoadingVisibility(int visibility) {
        loadingProgressBar.setVisibility(visibility);
    }

}
