/*
 * Shows the active learning templates passed in its arguments as a vertical list with dividers, or
 * an empty-state message when there are none. The list travels through the argument Bundle under
 * one key, written by newInstance and read back in onViewCreated. Tapping a row passes the
 * template's title to the hosting activity, but only if the activity implements
 * DownloadTemplatesListener.
 */
package com.valvora.ati.fr2.ui.review.templates;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.review.ActiveLearningTemplate;
import com.valvora.ati.fr2.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TemplatesFragment extends BaseFragment implements TemplatesContentAdapter.TemplateItemClickListener {
    /**
     * Use this factory so the templates are stored under the key onViewCreated reads; a fragment
     * created another way has no arguments and fails there.
     */
    public static TemplatesFragment newInstance(ArrayList<ActiveLearningTemplate> templates) {
        TemplatesFragment fragment = new TemplatesFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("TEMPLATES_DATA_FOR_REVIEW", templates);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_templates, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        // Throws if the fragment was created without arguments.
        Objects.requireNonNull(getArguments());
        // Returns null when the key is absent; handleTemplatesData treats that like an empty list.
        List<ActiveLearningTemplate> templateList = getArguments().getParcelableArrayList("TEMPLATES_DATA_FOR_REVIEW");
        handleTemplatesData(templateList, context);
    }

    /**
     * Looks up the list through getView, so it is called from onViewCreated, once the fragment's
     * view exists.
     */
    private void handleTemplatesData(List<ActiveLearningTemplate> templateList, Context context) {
        if (templateList != null && templateList.size() != 0) {
            RecyclerView recyclerView = Objects.requireNonNull(getView()).findViewById(R.id.templates_list);
            // Tells RecyclerView that its own size does not depend on the adapter's contents, so
            // item changes need not trigger a full relayout.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            TemplatesContentAdapter adapter = new TemplatesContentAdapter(this,
                    (ArrayList<ActiveLearningTemplate>) templateList);
            recyclerView.setAdapter(adapter);
            // Extends the stock divider so that no divider follows the last row: that row gets no
            // offset and is skipped when drawing.
            recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    int position = parent.getChildAdapterPosition(view);
                    // Example: with 5 items, the child at adapter position 4 gets an empty offset,
                    // while the others keep the divider's height below them.
                    if ((parent.getAdapter() != null) && (position == (parent.getAdapter().getItemCount() - 1))) {
                        outRect.setEmpty();
                    } else {
                        super.getItemOffsets(outRect, view, parent, state);
                    }
                }

                @Override
                public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    Drawable divider = getDrawable();
                    if (parent.getLayoutManager() == null || divider == null) {
                        return;
                    }
                    c.save();
                    int left = 0;
                    int right = parent.getWidth();
                    // When the list clips to its padding, dividers span only the inner width and
                    // drawing is clipped to the padded area; otherwise they run edge to edge.
                    if (parent.getClipToPadding()) {
                        left = parent.getPaddingLeft();
                        right = parent.getWidth() - parent.getPaddingRight();
                        c.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
                    }
                    int lastPosition = parent.getAdapter() == null ? -1 : parent.getAdapter().getItemCount() - 1;
                    Rect bounds = new Rect();
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        if (parent.getChildAdapterPosition(child) == lastPosition) {
                            continue;
                        }
                        parent.getDecoratedBoundsWithMargins(child, bounds);
                        // Adding translationY keeps the divider attached to its row while the row
                        // is being animated.
                        int bottom = bounds.bottom + Math.round(child.getTranslationY());
                        // The divider fills the bottom strip of the row's decorated bounds, as
                        // tall as the drawable's intrinsic height.
                        divider.setBounds(left, bottom - divider.getIntrinsicHeight(), right, bottom);
                        divider.draw(c);
                    }
                    c.restore();
                }
            });
        } else {
            // Covers both a null and an empty list.
            showEmptyView(getView(), R.id.templates_content, "No Templates.");
        }
    }

    @Override
    public void onItemClick(int pos, ActiveLearningTemplate template) {
        Log.d("Template Clicked", template.getTitle());
        FragmentActivity activity = getActivity();
        // Taps are ignored when the host does not implement the interface.
        if (!(activity instanceof DownloadTemplatesListener)) {
            return;
        }
        ((DownloadTemplatesListener) activity).downloadTemplate(template.getTitle());
    }

    /**
     * Implemented by the hosting activity to start fetching a template by its title.
     */
    public interface DownloadTemplatesListener {
        void downloadTemplate(String templateTitle);
    }
}
