/*
 * Shows the signed-in user's favorite playgrounds in a list and lets the user delete them.
 * loadFavorites and deleteFavorite each run an ApiClient request on a one-off background thread
 * and post the ApiResult back to the main thread. There, a 401 triggers one retry after
 * MainActivity refreshes the token. A successful delete reloads the list, and each successful load
 * rebuilds the removedIds held in the activity-scoped PlaygroundViewModel. onResume either starts
 * the load or, for a signed-out user, shows a login sheet.
 */
package com.lanvazo.ui.main;

import app.playground.ui.FavoriteAdapter;
import app.playground.ui.PlaygroundViewModel;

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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.reflect.TypeToken;
import com.lanvazo.ApiResult;
import com.lanvazo.PlaygroundRecord;
import com.lanvazo.PlaygroundConstants;
import com.lanvazo.PlaygroundUtils;
import com.lanvazo.R;
import com.lanvazo.activities.MainActivity;
import com.lanvazo.activities.UserLoginActivity;
import com.lanvazo.tasks.ApiClient;

import exceptions.BadRequestException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * FavoriteAdapter reports delete taps back through FavoriteRemoveListener.
 */
public class FavoritesFragment extends Fragment implements FavoriteAdapter.FavoriteRemoveListener {
    RecyclerView favoritesView;
    /**
     * Replaced on each 200 load and handed to a new adapter; it stays null until the first such
     * load.
     */
    ArrayList<PlaygroundRecord> favorites;

    /**
     * Kept in a field so that a later resume can dismiss this sheet before showing a new one, and
     * so that onLoginClick can close it.
     */
    private BottomSheetDialog loginDialog;
    TextView emptyView;
    private ProgressBar loader;

    PlaygroundViewModel viewModel;

    private void onLoginClick(View v) {
        Intent loginIntent = new Intent(getContext(), UserLoginActivity.class);
        // Request code 10 marks the login result. When the login screen closes, this fragment
        // resumes and onResume loads favorites if the user is now logged in.
        startActivityForResult(loginIntent, 10);
        loginDialog.dismiss();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FavoritesFragment() {
    }

    /**
     * With reauth true the token is refreshed before the request, and a further 401 is shown as an
     * error instead of being retried. So one call from the screen leads to at most two requests.
     */
    final void loadFavorites(boolean reauth) {
        setLoaderVisibility(View.VISIBLE);
        // Create a background thread using an ExecutorService, shut down once the work is queued
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so that results are applied to views on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (reauth) {
                        ((MainActivity) getActivity()).refreshToken();
                    }
                    ApiClient client = new ApiClient(((MainActivity) requireActivity()).getUserInfo());
                    // :user_id is left in place here because ApiClient fills it in for restricted
                    // requests.
                    String requestURL = PlaygroundConstants.JSON_API_URL + "user/:user_id/favorite/";
                    ApiResult result = client.request("GET", requestURL, "", true, null);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The user may have left the screen while the request ran.
                            if (!isAdded()) return;
                            if (result.getError() != null) {
                                // Only the first attempt retries; the retry's own 401 falls to the
                                // error branch below.
                                if (result.getServerResponseCode() == 401 && !reauth) {
                                    try {
                                        // The retry shows the loader again and its answer hides it.
                                        loadFavorites(true);
                                        return;
                                    } catch (Exception ee) {
                                        // A failed retry is ignored
                                    }
                                } else {
                                    PlaygroundUtils.systemProblem(requireActivity(), result.getError());
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A 204 means there are no favorites, so the list is cleared.
                                // Other success codes such as 201 change nothing and only hide the
                                // loader.
                                if (result.getServerResponseCode() != 204) {
                                    if (result.getServerResponseCode() == 200) {
                                        Gson gson = new GsonBuilder().create();
                                        Type type = new TypeToken<ArrayList<PlaygroundRecord>>() {
                                        }.getType();
                                        favorites = gson.fromJson(result.getResult(), type);
                                        // Collect the removedIds
                                        viewModel.clearRemovedIds();
                                        for (PlaygroundRecord playground : favorites) {
                                            viewModel.addRemovedId(playground.playground_id);
                                        }
                                        // The empty view follows the ids added above. For example,
                                        // a body of two records adds two ids and hides it, while
                                        // [] leaves removedIds empty and shows it.
                                        if (viewModel.getRemovedIds().size() > 0) {
                                            emptyView.setVisibility(View.GONE);
                                        } else {
                                            emptyView.setVisibility(View.VISIBLE);
                                        }
                                        // Populate the list
                                        FavoriteAdapter adapter = new FavoriteAdapter(favorites, FavoritesFragment.this);
                                        // A new adapter is built on each load instead of updating
                                        // the old one.
                                        favoritesView.setAdapter(adapter);
                                    }
                                } else {
                                    favoritesView.setAdapter(null);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Reached on every path except the retry, which returns before this
                            // line.
                            setLoaderVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    // A failure before the answer is shown as a problem and hides the loader.
                    handler.post(() -> showFailure(e));
                }
            }
        });
        // shutdown lets the queued task finish and then ends the thread; the executor accepts no
        // further tasks.
        executor.shutdown();
    }

    @Override
    public void onRemoveFavorite(int playgroundId) {
        // Each tap from the adapter starts a fresh delete without a prior token refresh.
        deleteFavorite(false, playgroundId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_favorites, container, false);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_view_favorites);

        // Scoped to the activity, so the view model and its removedIds outlive this fragment's
        // view and are shared with other fragments of that activity.
        viewModel = new ViewModelProvider(requireActivity()).get(PlaygroundViewModel.class);
        favoritesView = v.findViewById(R.id.favorites_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        favoritesView.setLayoutManager(layoutManager);
        loader = v.findViewById(R.id.favorites_loader);
        emptyView = v.findViewById(R.id.no_favorites);
        return v;
    }


    @Override
    public void onResume() {
        if (((MainActivity) requireActivity()).isLoggedIn()) {
            loadFavorites(false);
        } else {
            // Show the bottom sheet, in place of one left from an earlier resume
            if (loginDialog != null) loginDialog.dismiss();
            loginDialog = new BottomSheetDialog(getContext());
            loginDialog.setContentView(R.layout.dialog_login);
            TextView header = loginDialog.findViewById(R.id.sign_in_header);
            // The common login layout gets a header specific to favorites.
            header.setText(R.string.add_to_favorites);
            Button loginButton = loginDialog.findViewById(R.id.go_to_login);
            loginButton.setOnClickListener(this::onLoginClick);
            loginDialog.show();
        }
        super.onResume();
    }

    /**
     * Deletes one favorite, then reloads the list on 204 only. A non-positive id throws inside the
     * background task and is shown as a problem.
     */
    public void deleteFavorite(boolean reauth, int playgroundId) {
        setLoaderVisibility(View.VISIBLE);
        // Create a background thread using an ExecutorService, shut down once the work is queued
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        // Execute the background work
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (reauth) {
                        ((MainActivity) getActivity()).refreshToken();
                    }

                    ApiClient client = new ApiClient(((MainActivity) requireActivity()).getUserInfo());
                    String requestUrl;
                    // Only :playground_id is replaced here, and ApiClient replaces :user_id later.
                    // For example, id 7 gives .../user/:user_id/favorite/7.
                    if (playgroundId > 0) {
                        requestUrl = (PlaygroundConstants.JSON_API_URL + "user/:user_id/favorite/:playground_id").replaceAll(":playground_id", String.valueOf(playgroundId));
                    } else {
                        throw new BadRequestException("login_again");
                    }

                    ApiResult result = client.request("DELETE", requestUrl, "", true, null);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The user may have left the screen while the request ran.
                            if (!isAdded()) return;
                            if (result.getError() != null) {
                                if (result.getServerResponseCode() == 401 && !reauth) {
                                    try {
                                        // The retry passes reauth=true, so a second 401 shows the
                                        // error. It shows the loader again and its answer hides it.
                                        deleteFavorite(true, playgroundId);
                                        return;
                                    } catch (Exception ee) {
                                        // A failed retry is ignored
                                    }
                                } else {
                                    // Unlike a failed load, a failed delete leaves the empty view
                                    // as it was.
                                    PlaygroundUtils.systemProblem(requireActivity(), result.getError());
                                }
                            } else {
                                // Only 204 counts as a completed delete. The list is then fetched
                                // again so it matches what the server stores.
                                if (result.getServerResponseCode() == 204) {
                                    loadFavorites(false);
                                }
                            }
                            setLoaderVisibility(View.GONE);
                        }
                    });

                } catch (Exception e) {
                    // A failure before the answer is shown as a problem and hides the loader.
                    handler.post(() -> showFailure(e));
                }
            }
        });
        executor.shutdown();
    }


    private void showFailure(Exception e) {
        // Posted failures can arrive after the fragment is detached, when requireActivity would
        // throw.
        if (!isAdded()) return;
        PlaygroundUtils.systemProblem(requireActivity(), e);
        setLoaderVisibility(View.GONE);
    }

    public void setLoaderVisibility(int visibility) {
        // loader is assigned in onCreateView, so this must only be called after the view exists.
        loader.setVisibility(visibility);
    }
}
