/*
 * Lists the outcome videos for one review and opens VideoPlayerActivity when one is tapped.
 * newInstance stores the videos, the content area ID, the attempt data and the attempt ID as
 * arguments. onViewCreated reads the list and shows either an empty message or a RecyclerView
 * backed by VideosContentAdapter, with this fragment as the click listener. onItemClick copies the
 * three review values and the tapped video's URL into the extras that VideoPlayerActivity.onCreate
 * reads.
 */
package com.valvora.ati.fr2.ui.review.videos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.review.OutcomeVideo;
import com.valvora.ati.fr2.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VideosFragment extends BaseFragment implements VideosContentAdapter.VideoItemClickListener {

    /**
     * Static, so it is shared process-wide; it is set true in onItemClick and cleared by
     * VideoPlayerActivity when back leaves the player.
     */
    public static boolean isVideoActivityVisible;

    public static VideosFragment newInstance(ArrayList<OutcomeVideo> videoData, int contentAreaID,
                                             AssessmentDataForAnAttempt dataForTestAttempt,
                                             int testAttemptID) {
        VideosFragment videosFragment = new VideosFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onViewCreated, in onItemClick and in
        // VideoPlayerActivity.
        args.putParcelableArrayList("VIDEO_DATA_FOR_REVIEW", videoData);
        args.putInt("CONTENT_AREA_ID_FOR_REVIEW", contentAreaID);
        args.putSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", dataForTestAttempt);
        args.putInt("TEST_ATTEMPT_ID_FOR_REVIEW", testAttemptID);
        videosFragment.setArguments(args);
        return videosFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_videos, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Throws if the fragment was built without arguments, meaning not through newInstance.
        Objects.requireNonNull(args);
        List<OutcomeVideo> videoData = args.getParcelableArrayList("VIDEO_DATA_FOR_REVIEW");
        handleVideosData(videoData, view.getContext());
    }

    private void handleVideosData(List<OutcomeVideo> videoData, Context context) {
        // A null or empty list puts "No Videos." in the videos_content container, and no
        // RecyclerView is set up.
        if (videoData == null || videoData.size() == 0) {
            showEmptyView(getView(), R.id.videos_content, "No Videos.");
        } else {
            View rootView = getView();
            Objects.requireNonNull(rootView);
            RecyclerView recyclerView =
                    rootView.findViewById(R.id.outcome_videos_list);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            VideosContentAdapter videosContentAdapter
                    = new VideosContentAdapter(this, (ArrayList<OutcomeVideo>) videoData);
            recyclerView.setAdapter(videosContentAdapter);
            // Hides the divider after the last item
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, View view, RecyclerView parent, @NonNull RecyclerView.State state) {
                    // With 5 items, only position 4 (5 - 1) gets its offsets zeroed. A view with
                    // no adapter position reports -1, which matches only when the count is 0.
                    int position = parent.getChildAdapterPosition(view);
                    if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
                        outRect.setEmpty();
                    } else {
                        super.getItemOffsets(outRect, view, parent, state);
                    }
                }
            };
            recyclerView.addItemDecoration(dividerItemDecoration);
        }
    }

    @Override
    public void onItemClick(int position, OutcomeVideo item) {
        // Set before the activity starts, so the flag is already true while the player is being
        // created.
        isVideoActivityVisible = true;
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        Bundle bundle = getArguments();
        // getInt returns 0 when a key is missing, unlike the player, which falls back to -1.
        int contentAreaID = bundle.getInt("CONTENT_AREA_ID_FOR_REVIEW");
        AssessmentDataForAnAttempt dataForAnAttempt =
                (AssessmentDataForAnAttempt) bundle.getSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
        int testAttemptID = bundle.getInt("TEST_ATTEMPT_ID_FOR_REVIEW");
        // Only the tapped item's URL is passed on; VideoPlayerActivity rewrites it to HTTPS before
        // fetching.
        intent.putExtra("OUTCOME_VIDEO_URL", item.getUrl());
        intent.putExtra("CONTENT_AREA_ID_FOR_REVIEW", contentAreaID);
        intent.putExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", dataForAnAttempt);
        intent.putExtra("TEST_ATTEMPT_ID_FOR_REVIEW", testAttemptID);
        startActivity(intent);
    }

}
