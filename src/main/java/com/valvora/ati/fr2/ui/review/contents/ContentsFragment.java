/*
 * Shows the focused-review contents for one test attempt and content area, and passes the same
 * data to the OPReader e-reader. downloadOpenPageData reads the arguments set by newInstance and
 * the saved session and user IDs, signs the request, and fetches remediations through the
 * activity-scoped ReviewViewModel. On success the contents are grouped by major content area into
 * a RecyclerView, the whole response is kept as JSON, and the e-reader is initialized. The reader
 * callbacks then receive that JSON and report section download statuses that update the list. A
 * failed download is remembered, so a later session refresh repeats the download instead of only
 * re-initializing the reader.
 */
package com.valvora.ati.fr2.ui.review.contents;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.review.Content;
import com.valvora.ati.fr2.data.model.api.review.FocusedReviewData;
import com.valvora.ati.fr2.data.model.api.review.GetOpenPageRemediationResponse;
import com.valvora.ati.fr2.data.model.eReader.SectionStatusModel;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.ui.BaseSessionRefreshFragment;
import com.valvora.ati.fr2.ui.review.ReviewViewModel;
import com.valvora.ati.fr2.ui.review.templates.TemplatesFragment;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.CommonUtils;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;
import com.google.gson.Gson;
import com.tordenex.main.OPReader;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsFragment extends BaseSessionRefreshFragment implements ContentsListAdapter.ContentItemListener, FRApp.EReaderObserver {

    @Inject
    ProjectViewModelFactory viewModelFactory;
    private ReviewViewModel viewModel;
    /**
     * Cleared in onDestroyView, so a response that arrives after the view is gone is dropped
     * instead of touching missing views.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private RecyclerView recyclerView;
    /**
     * remediations and contextID are set in downloadOpenPageData and read later by the e-reader
     * callbacks; remediations stays null until a download succeeds.
     */
    private String remediations;
    private String contextID;
    /**
     * Set by an asynchronous download failure and read, then reset, in onSessionRefreshed to
     * choose between a full reload and only re-initializing the e-reader.
     */
    private volatile boolean errorInRemediations;
    /**
     * Static, so every instance shares it; this class only resets it to false on resume.
     */
    public static boolean isEbookContentsVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to happen before the next line, which reads viewModelFactory.
        FRApp.getApp().getDiComponent().inject(this);

        // Scoped to the activity, so this fragment shares one ReviewViewModel with the activity
        // and its other fragments; requireNonNull fails at once if the fragment is detached.
        viewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity()), viewModelFactory).get(ReviewViewModel.class);
    }

    public static ContentsFragment newInstance(FocusedReviewData focusedReviewData, int contentAreaID, int testAttemptId) {
        ContentsFragment fragment = new ContentsFragment();
        Bundle args = new Bundle();
        args.putInt("CONTENT_AREA_ID_FOR_REVIEW", contentAreaID);
        args.putInt("TEST_ATTEMPT_ID_FOR_REVIEW", testAttemptId);
        args.putParcelable("FOCUSED_REVIEW_DATA_FOR_REVIEW", focusedReviewData);
        fragment.setArguments(args);
        return fragment;
    }

    public ContentsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contents, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FocusedReviewData reviewData = Objects.requireNonNull(getArguments()).getParcelable("FOCUSED_REVIEW_DATA_FOR_REVIEW");

        downloadOpenPageData();
    }

    @Override
    public void onResume() {
        super.onResume();
        isEbookContentsVisible = false;
    }

    private void downloadOpenPageData() {
        // Returns before the progress bar is shown, leaving the screen unchanged.
        if (getArguments() == null) return;
        showProgressBar(R.id.content_progress);

        int contentAreaID = getArguments().getInt("CONTENT_AREA_ID_FOR_REVIEW");
        int testAttemptID = getArguments().getInt("TEST_ATTEMPT_ID_FOR_REVIEW");
        FocusedReviewData reviewData = getArguments().getParcelable("FOCUSED_REVIEW_DATA_FOR_REVIEW");
        // String concatenation, not addition: attempt 123 and area 45 give "12345".
        contextID = testAttemptID + "" + contentAreaID;
        String sessionID = (String) SharedPrefsUtils
                .getSavedDataFromPref(getContext(),
                        "FR_2.0_SESSION_KEY",
                        AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        String userID = (String) SharedPrefsUtils
                .getSavedDataFromPref(getContext(),
                        "FR_2.0_USERID_KEY",
                        AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);

        // A TreeMap iterates its keys in sorted order, so the signature helper sees contextId
        // before userId.
        TreeMap<String, String> dataMap = new TreeMap<>();
        dataMap.put("contextId", contextID);
        dataMap.put("userId", userID);

        try {
            // Only this call can throw the three checked exceptions caught below; the same userID
            // and signature then go with the request.
            String signature = CommonUtils.getOpenPageSignature("OPEN_PAGE_HASH_KEY_PLACEHOLDER", "HMACSHA1", "POST", URLHelper.getOpenPageRemediationsURL(), dataMap);

            Log.d("FR data is", new Gson().toJson(reviewData));

            Single<GetOpenPageRemediationResponse> downloadRemediationsSingle = viewModel.downloadOpenPageRemediation(URLHelper.getOpenPageRemediationsURL(), contextID, reviewData, userID, signature);

            compositeDisposable.add(
                    downloadRemediationsSingle
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {

                                // A "failed" status in any letter case shows the empty view and
                                // returns, so remediations keeps its previous value and the
                                // e-reader is not initialized.
                                if (response.getStatus().equalsIgnoreCase("failed")) {
                                    showEmptyView(getView(), R.id.templates_content, "No Contents.");
                                    hideProgressBar(R.id.content_progress);
                                    return;
                                }

                                // The progress bar stays visible on this path; it is hidden once
                                // the e-reader reports section statuses.
                                handleContentData((ArrayList<Content>) response.getFocusedReviewData().getContents());

                                // Stores the whole response, not just the contents, before
                                // initializeEReader so the value is in place when the reader
                                // callbacks read it.
                                remediations = new Gson().toJson(response);

                                FRApp.getApp().initializeEReader(this, "FocussedReview");
                            }, throwable -> {
                                // Only this asynchronous failure sets the flag; the signature
                                // errors in the catch blocks only offer a retry.
                                errorInRemediations = true;
                                hideProgressBar(R.id.content_progress);
                                Log.e("OPEN PAGE API ERROR", String.valueOf(throwable.getMessage()));
                                showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), v -> downloadOpenPageData());
                            })
            );
        } catch (NoSuchAlgorithmException e) {
            // All three catch blocks hide the progress, log, and offer the same retry that repeats
            // the whole download with a new signature.
            hideProgressBar(R.id.content_progress);
            Log.e("OPEN PAGE API ERROR", e.getMessage());
            showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), v -> downloadOpenPageData());
        } catch (InvalidKeyException e) {
            hideProgressBar(R.id.content_progress);
            Log.e("OPEN PAGE API ERROR", e.getMessage());
            showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), v -> downloadOpenPageData());
        } catch (UnsupportedEncodingException e) {
            hideProgressBar(R.id.content_progress);
            Log.e("OPEN PAGE API ERROR", e.getMessage());
            showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), v -> downloadOpenPageData());
        }
    }

    private void handleContentData(ArrayList<Content> contentArrayList) {
        // Returns before recyclerView is set up; on a first load that leaves it null, which
        // parseSectionDownloadStatus checks before updating the list.
        if (contentArrayList == null || contentArrayList.size() == 0) {
            showEmptyView(getView(), R.id.templates_content, "No Contents.");
            return;
        }

        recyclerView = Objects.requireNonNull(getView()).findViewById(R.id.contents_list);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        ContentsListAdapter contentsListAdapter = new ContentsListAdapter(this, getContentsByContentAreaNames(contentArrayList), contentArrayList);
        recyclerView.setAdapter(contentsListAdapter);
    }

    // Groups the contents by major content area: each area label is followed by its contents.
    private ArrayList<Object> getContentsByContentAreaNames(ArrayList<Content> contentArrayList) {
        // Only consecutive items with the same label are merged: labels A, A, B give [A, c1, c2,
        // B, c3], while A, B, A give [A, c1, B, c2, A, c3]. The caller guarantees a non-empty
        // list.
        ArrayList<Object> finalList = new ArrayList<>();
        ArrayList<Object> tempList = new ArrayList<>();
        String contentArea = null;

        for (Content v : contentArrayList) {

            if (contentArea == null) {
                contentArea = v.getMajorContentAreaLabel();
            }
            if (v.getMajorContentAreaLabel().equals(contentArea)) {
                tempList.add(v);
            } else {
                finalList.add(contentArea);
                finalList.addAll(tempList);
                tempList.clear();
                contentArea = v.getMajorContentAreaLabel();
                tempList.add(v);
            }
        }
        // Flushes the last run, which the loop never writes because it only writes a group when
        // the label changes.
        finalList.add(contentArea);
        finalList.addAll(tempList);

        return finalList;
    }

    @Override
    public void onTemplateClicked(String templateName) {
        Log.d("Template Clicked", templateName);
        // Clicks are dropped when the host activity does not implement DownloadTemplatesListener.
        if (!(getActivity() instanceof TemplatesFragment.DownloadTemplatesListener))
            return;
        ((TemplatesFragment.DownloadTemplatesListener) getActivity()).downloadTemplate(templateName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear, unlike dispose, keeps the container reusable if the view is recreated while the
        // fragment lives.
        compositeDisposable.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        compositeDisposable.dispose();
    }

    @Override
    public void onSessionRefreshed() {
        // A failed download needs a full reload; otherwise the remediations from the last download
        // are reused and only the e-reader is set up again.
        if (errorInRemediations) {
            errorInRemediations = false;
            downloadOpenPageData();
        } else {
            FRApp.getApp().initializeEReader(this, "FocussedReview");
        }
    }

    @Override
    public void onOPReaderInitialized() {
        // Hands the stored JSON to the reader after 500 ms; remediations may still be null if no
        // download has succeeded.
        new Handler().postDelayed(() -> OPReader.setRemediations(contextID, remediations), 500);
    }

    @Override
    public void onAccessTokenExpired() {
        // Hands the factory and this screen's progress view to the base class's refresh handling.
        handleSessionRefreshAndRetry(viewModelFactory, R.id.content_progress);
    }

    @Override
    public void onSectionStatus(JSONObject jsonObject) {
        parseSectionDownloadStatus(jsonObject);
    }

    private void parseSectionDownloadStatus(JSONObject jsonObject) {
        try {
            // A message without a status key is ignored. An empty status array re-sends the
            // remediations after one second and leaves the progress bar showing.
            if (!jsonObject.has("status")) return;
            JSONArray statusArray = jsonObject.getJSONArray("status");
            if (statusArray == null || statusArray.length() == 0) {
                new Handler().postDelayed(() -> OPReader.setRemediations(contextID, remediations), 1000);
                return;
            }
            ArrayList<SectionStatusModel> sectionStatusList = new ArrayList<>();
            // Each entry needs a section string and an integer downloadStatus; a missing or
            // mistyped value throws JSONException, which hides the progress and logs without
            // updating the list.
            for (int i = 0; i < statusArray.length(); i++) {
                JSONObject sectionObj = statusArray.getJSONObject(i);
                String sectionName = sectionObj.getString("section");
                int downloadStatus = sectionObj.getInt("downloadStatus");
                sectionStatusList.add(new SectionStatusModel(sectionName, downloadStatus));
            }
            hideProgressBar(R.id.content_progress);
            // Skipped before the contents list is built, so statuses that arrive early are lost,
            // not buffered.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((ContentsListAdapter) recyclerView.getAdapter()).updateSectionDownloadStatus(sectionStatusList);
            }
        } catch (JSONException je) {
            hideProgressBar(R.id.content_progress);
            Log.e("SECTION STATUS ERR", je.getMessage());
        }
    }

    /**
     * Interface to notify the host activity about the downloaded remediation data.
     */
    public interface RemediationDownloadedListener {
        void onRemediationDownloaded(String contextID, String remediations);
    }
}
