/*
 * Binds a list of OutcomeVideo items to RecyclerView rows that show each title, and forwards a
 * tapped row to a VideoItemClickListener with its position and item. The adapter keeps the
 * caller's list reference instead of a copy.
 */
package com.valvora.ati.fr2.ui.review.videos;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.review.OutcomeVideo;

import java.util.ArrayList;

public class VideosContentAdapter extends RecyclerView.Adapter<VideosContentAdapter.ReviewViewHolder> {

    private final VideoItemClickListener listener;
    private ArrayList<OutcomeVideo> outcomeVideos;

    public interface VideoItemClickListener {
        void onItemClick(int position, OutcomeVideo item);
    }

    VideosContentAdapter(VideoItemClickListener listener, ArrayList<OutcomeVideo> outcomeVideos) {
        this.listener = listener;
        this.outcomeVideos = outcomeVideos;
    }

    @NonNull
    @Override
    public ReviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.videos_content_list_item, parent, false);
        return new ReviewViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewViewHolder holder, int position) {
        OutcomeVideo outcomeVideo = outcomeVideos.get(position);
        holder.title.setText(outcomeVideo.getTitle());

        // The lambda captures the position from bind time and reads the item from the list only at
        // click time.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(position, outcomeVideos.get(position)));
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return outcomeVideos != null ? outcomeVideos.size() : 0;
    }

    static class ReviewViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        ReviewViewHolder(@NonNull View itemView) {
            super(itemView);

            // Looked up once per holder, so rebinding a recycled row avoids another findViewById.
            title = itemView.findViewById(R.id.videos_item_title);
        }
    }

}
