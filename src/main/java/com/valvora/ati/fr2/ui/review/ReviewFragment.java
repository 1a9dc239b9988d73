/*
 * Hosts a two-page tab pager of review screens for one test attempt and fetches the review data
 * those pages show. The attempt comes in as a serializable argument. Its attempt ID and, when
 * present, the post-study quiz booklet ID are sent through the activity-scoped ReviewViewModel.
 * The returned LiveData then drives loading, success and error callbacks on each child fragment
 * that implements ReviewDownloadListener, and success also goes to the host activity. Errors show
 * a retry snackbar whose action depends on the HTTP status code. The view model must be obtained
 * in onCreate before onViewCreated starts the first download.
 */
package com.valvora.ati.fr2.ui.review;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResult;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.ui.BaseSessionRefreshFragment;
import com.valvora.ati.fr2.ui.focus_review.RefreshListener;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

/**
 * As a RefreshListener, refresh() makes the same forced download that the view makes when it is
 * first created.
 */
public class ReviewFragment extends BaseSessionRefreshFragment implements RefreshListener {
    /**
     * Filled in by the inject call in onCreate, so it is null until then; it is also handed to the
     * session refresh helper on a 401 or 403.
     */
    @Inject
    ProjectViewModelFactory viewModelFactory;
    /**
     * Scoped to the host activity, so this fragment shares one ReviewViewModel instance, and its
     * review LiveData, with the activity and with any fragment that asks for it from the same
     * activity.
     */
    private ReviewViewModel viewModel;

    public ReviewFragment() {}

    /**
     * Stores the attempt in the arguments Bundle so it survives fragment re-creation;
     * downloadReviewData and the page adapter both read it back under the same key.
     */
    public static ReviewFragment newInstance(AssessmentDataForAnAttempt assessmentData) {
        ReviewFragment fragment = new ReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", assessmentData);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FRApp.getApp().getDiComponent().inject(this);
        // requireNonNull throws if the fragment is not attached to an activity at this point.
        viewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity()), viewModelFactory).get(ReviewViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_review, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tabs are built first because loadReviewTabs needs getView(), which is non-null only from
        // here on; the first download is always forced.
        loadReviewTabs();
        downloadReviewData(true);
    }

    @Override
    public void refresh() {
        downloadReviewData(true);
    }

    private void downloadReviewData(boolean isForceDownload) {
        // Notify fragments of the loading status
        notifyReviewLoading();

        // Only the Bundle is null-checked here; the attempt is read back exactly as newInstance
        // stored it.
        AssessmentDataForAnAttempt assessmentData = (AssessmentDataForAnAttempt) Objects.requireNonNull(
                getArguments()).getSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
        // -1 is sent when the attempt has no focused review or that review has no post-study quiz;
        // otherwise the quiz's booklet ID is used.
        int bookletID = -1;
        if (assessmentData.getFocusedReview() != null
			   && assessmentData.getFocusedReview().getPostStudyQuiz() != null)
        {
            bookletID = assessmentData.getFocusedReview().getPostStudyQuiz().getBookletID();
        }
        
        // Observers from an earlier call are removed before a new request, so a retry or refresh
        // does not leave several observers that each notify the pages on every update.
        if (viewModel.getReviewLiveData() != null) {
            viewModel.getReviewLiveData().removeObservers(this);
        }
        // The session key is read from shared preferences on every call, so any newer key stored
        // under that preference is used by the next request.
        viewModel.getReviewData((String) SharedPrefsUtils.getSavedDataFromPref(FRApp.getApp(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING), assessmentData.getTestAttemptID(), bookletID, isForceDownload);
        viewModel.getReviewLiveData().observe(this, reviewLiveData -> {
            // Loading was already reported by notifyReviewLoading before the request, so LOADING
            // and null updates are ignored here.
            if (reviewLiveData == null || reviewLiveData.status == Resource.Status.LOADING) {
                return;
            }

            if (reviewLiveData.status == Resource.Status.SUCCESS) {
                notifyReviewSuccess(reviewLiveData.data);
            } else if (reviewLiveData.status == Resource.Status.ERROR) {
                Log.e("Error", String.valueOf(reviewLiveData.message));
                notifyReviewError();

                // Retry depends on the status: 401 or 403 refreshes the session first, 499 retries
                // with a forced download, and any other code, or none, shows a generic message and
                // retries without forcing. For example, a 500 gives the generic text and
                // downloadReviewData(false).
                if (reviewLiveData.statusCode != null) {
                    if (reviewLiveData.statusCode == 401 || reviewLiveData.statusCode == 403) {
                        // The refresh uses the review progress view; onSessionRefreshed, the base
                        // class hook, then downloads again without forcing.
                        showIndefiniteSnackBarMessage(reviewLiveData.message, getString(R.string.retry),
                                v -> handleSessionRefreshAndRetry(viewModelFactory , R.id.review_progress));
                    } else if(reviewLiveData.statusCode == 499){
                        showIndefiniteSnackBarMessage(reviewLiveData.message, getString(R.string.retry),
                                v -> downloadReviewData(true));
                    }
                    else {
                        showIndefiniteSnackBarMessage("Error while loading data!!",
                                getString(R.string.retry), v -> downloadReviewData(false));
                    }
                } else {
                    showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry),
                            v -> downloadReviewData(false));
                }
            }
        });
    }

    private void notifyReviewError() {
        // The custom key has the same value on every call, so it only marks later crash reports as
        // coming after an error notification.
        FirebaseCrashlytics.getInstance().setCustomKey("notifyReviewError called","NetworkErrorReceived");
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ReviewDownloadListener) {
                ((ReviewDownloadListener) fragment).error();
            }
        }
    }

    /**
     * The pages and, if it implements the listener, the host activity receive the data; the list
     * must be an ArrayList for these casts to succeed.
     */
    private void notifyReviewSuccess(List<GetStudyMaterialsResult> tabsData) {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ReviewDownloadListener) {
                ((ReviewDownloadListener) fragment).success((ArrayList<GetStudyMaterialsResult>) tabsData);
            }
        }

        if (getActivity() instanceof ReviewDownloadListener) {
            ((ReviewDownloadListener) getActivity()).success((ArrayList<GetStudyMaterialsResult>) tabsData);
        }
    }

    /**
     * Only fragments already added to the child FragmentManager are told; pages the pager adds
     * later do not get this call.
     */
    private void notifyReviewLoading() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ReviewDownloadListener) {
                ((ReviewDownloadListener) fragment).loading();
            }
        }
    }

    @Override
    protected void onSessionRefreshed() {
        downloadReviewData(false);
    }

    private void loadReviewTabs() {
        // Skip review tabs loading if view is empty
        final View view = getView();
        if (view == null) {
            return;
        }

        // Built on the child FragmentManager, so the pages become child fragments, which are the
        // ones the notify methods above reach.
        ReviewOptionsAdapter reviewOptionsAdapter = new ReviewOptionsAdapter(getChildFragmentManager());

        // Set up the ViewPager with the review adapter.
        ViewPager viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(reviewOptionsAdapter);
        viewPager.setOffscreenPageLimit(0);

        // Setup tabs with view pager
        TabLayout tabLayout = view.findViewById(R.id.review_tabs);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
    }

    /**
     * Contract for pages and the host activity: loading() when a request starts, then success with
     * the study materials or error() once the request ends with an error status.
     */
    public interface ReviewDownloadListener {
        void success(ArrayList<GetStudyMaterialsResult> tabsData);

        void loading();

        void error();
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    public class ReviewOptionsAdapter extends FragmentPagerAdapter {
        ReviewOptionsAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Both pages receive the same attempt from this fragment's arguments, or null if no
         * arguments were set.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return AssessmentReviewFragment.newInstance(getDataForAnAttempt());
                case 1:
                    return PostStudyQuizReviewFragment.newInstance(getDataForAnAttempt());
                default:
                    // Not reached by the pager, since getCount limits positions to 0 and 1.
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE marks every page as changed whenever notifyDataSetChanged is called,
            // so the pager rebuilds its pages instead of keeping them.
            return POSITION_NONE;
        }
    }

    /**
     * Returns null when no arguments were set, unlike downloadReviewData, which requires them.
     */
    private AssessmentDataForAnAttempt getDataForAnAttempt() {
        if (getArguments() != null) {
            return (AssessmentDataForAnAttempt)
                    getArguments().getSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
        } else {
            return null;
        }
    }
}
