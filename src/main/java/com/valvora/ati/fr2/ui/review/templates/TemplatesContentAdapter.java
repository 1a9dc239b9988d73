/*
 * Lists active learning templates one per row by title, and hands a tapped row's position and
 * template to the TemplateItemClickListener given at construction; a null list shows no rows.
 */
package com.valvora.ati.fr2.ui.review.templates;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.review.ActiveLearningTemplate;

import java.util.ArrayList;

public class TemplatesContentAdapter extends RecyclerView.Adapter<TemplatesContentAdapter.ReviewViewHolder> {

    /**
     * Called without a null check on every row tap, so it must be non-null.
     */
    private final TemplateItemClickListener listener;
    private ArrayList<ActiveLearningTemplate> activeLearningTemplates;

    TemplatesContentAdapter(TemplateItemClickListener listener, ArrayList<ActiveLearningTemplate> activeLearningTemplates) {
        this.listener = listener;
        this.activeLearningTemplates = activeLearningTemplates;
    }

    @NonNull
    @Override
    public ReviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.templates_content_list_item, parent, false);
        return new ReviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewViewHolder holder, int position) {
        ActiveLearningTemplate template = activeLearningTemplates.get(position);

        holder.title.setText(template.getTitle());

        // The listener reads the template at the position captured when this row was bound, so the
        // list must not change size or order unless the adapter is notified and rebinds.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(position, activeLearningTemplates.get(position)));
    }

    @Override
    public int getItemCount() {
        return activeLearningTemplates != null ? activeLearningTemplates.size() : 0;
    }

    static class ReviewViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        ReviewViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.template_item_title);
        }
    }

    /**
     * Receives the adapter position and the template of the tapped row.
     */
    public interface TemplateItemClickListener {
        void onItemClick(int position, ActiveLearningTemplate template);
    }
}
