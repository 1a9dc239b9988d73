/*
 * Shows a review contents list in which area-name headers and Content cards are interleaved in one
 * list of mixed objects, picking each row's layout from the entry's runtime type. For each Content
 * card it inflates one row per Section, numbers those rows continuously across the separate
 * contents list, and chains them with a ConstraintSet between the sub-section title and the
 * templates area. Section rows follow per-section download states that the caller pushes in
 * through updateSectionDownloadStatus, which rebinds every row. A tapped template title goes to
 * ContentItemListener, while downloading or opening a section calls the reader library directly.
 */
package com.valvora.ati.fr2.ui.review.contents;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.review.ActiveLearningTemplate;
import com.valvora.ati.fr2.data.model.api.review.Content;
import com.valvora.ati.fr2.data.model.api.review.Section;
import com.valvora.ati.fr2.data.model.eReader.SectionStatusModel;
import com.valvora.ati.fr2.utils.CommonUtils;
import com.tordenex.main.OPReader;

import java.util.ArrayList;

public class ContentsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder checks only for the
     * area-name code and treats any other code as a content card.
     */
    private static final int TYPE_CONTENT_AREA_NAME = 110;
    private static final int TYPE_CONTENT = 111;
    private final ContentItemListener listener;
    /**
     * Rows in display order; each entry must be either a Content or a String area name (possibly
     * null), because onBindViewHolder casts every non-Content entry to String.
     */
    private ArrayList<Object> contentsAndContentAreaNamesList;
    /**
     * Used only to number section rows; it has to hold the same Content objects as the mixed list,
     * in display order, for the running count to be right.
     */
    private ArrayList<Content> contents;
    /**
     * Null until the first status update; while it is null or empty, no status branch in
     * bindContent runs.
     */
    private ArrayList<SectionStatusModel> sectionStatusModels;

    ContentsListAdapter(ContentItemListener contentItemListener,
                        ArrayList<Object> contentsAndContentAreaNamesList,
                        ArrayList<Content> contents) {
        this.listener = contentItemListener;
        this.contentsAndContentAreaNamesList = contentsAndContentAreaNamesList;
        this.contents = contents;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than the area-name code, including the -1 returned for a null list,
        // gets the content card layout.
        if (viewType != TYPE_CONTENT_AREA_NAME) {
            return new ContentsViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contents_item_details, parent, false));
        } else {
            return new ContentAreaNameViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contents_content_area_name, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With a null list getItemCount is 0, so the -1 fallback is not normally reached.
        if(contentsAndContentAreaNamesList!=null) {
            if (contentsAndContentAreaNamesList.get(position) instanceof Content) {
                return TYPE_CONTENT;
            } else {
                return TYPE_CONTENT_AREA_NAME;
            }
        } else return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // bindContent adds new section row views to the holder's layout on every bind, so the
        // holder is kept out of reuse, where a rebind would stack more rows on top of the old
        // ones.
        holder.setIsRecyclable(false);
        // Entries that are not Content are treated as area names; any other type here would fail
        // the String cast.
        if (!(contentsAndContentAreaNamesList.get(position) instanceof Content)) {
            String contentAreaName = (String) contentsAndContentAreaNamesList.get(position);
            bindContentAreaName((ContentAreaNameViewHolder) holder, contentAreaName);
        } else {
            Content content = (Content) contentsAndContentAreaNamesList.get(position);
            bindContent((ContentsViewHolder) holder, content, position);
        }
    }

    /**
     * Returns the total number of sections held by the contents before c, not c's position;
     * bindContent adds a 1-based row number to it. Example: if earlier contents have 2 and 3
     * sections, the third content's rows are numbered 6, 7 and so on. Contents with null sections
     * add nothing, and when c is not in contents, indexOf gives -1, the loop does not run and the
     * result is 0.
     */
    private int getIndexOfContent(Content c) {
        int index = 0, noOfSections = 0;
        index = contents.indexOf(c);
        for (int i = 0; i < index; i++) {
            if (contents.get(i).getSections() != null) {
                noOfSections += contents.get(i).getSections().size();
            }
        }
        return noOfSections;
    }

    /**
     * Replaces the whole status list rather than merging, then rebinds every row so buttons,
     * progress bars and label clicks follow the new states.
     */
    void updateSectionDownloadStatus(ArrayList<SectionStatusModel> models) {
        sectionStatusModels = models;
        notifyDataSetChanged();
    }

    /**
     * Linear scan returning the first model whose section ID equals sectionId, or null when there
     * is no list, the list is empty or nothing matches; every model's getSectionId must be
     * non-null, since equals is called on it.
     */
    private SectionStatusModel findMatchingSectionStatus(String sectionId) {
        if (sectionStatusModels != null && sectionStatusModels.size() != 0) {
            for (SectionStatusModel sectionStatusModel : sectionStatusModels) {
                if (sectionStatusModel.getSectionId().equals(sectionId)) {
                    return sectionStatusModel;
                }
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return contentsAndContentAreaNamesList != null ? contentsAndContentAreaNamesList.size() : 0;
    }

    /**
     * Implemented by the host to receive the text of a tapped learning-template title.
     */
    public interface ContentItemListener {
        void onTemplateClicked(String title);
    }

    static class ContentsViewHolder extends RecyclerView.ViewHolder {
        TextView title, subSectionTitle, learningTemplateTitle;
        ConstraintLayout rootLayout;

        ContentsViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.category_title);
            subSectionTitle = itemView.findViewById(R.id.sub_section_title);
            learningTemplateTitle = itemView.findViewById(R.id.learning_template_title);
            rootLayout = itemView.findViewById(R.id.content_details);
        }
    }

    static class ContentAreaNameViewHolder extends RecyclerView.ViewHolder {
        TextView title;


        ContentAreaNameViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.content_area_name);
        }
    }

    /**
     * Builds the card from scratch on every bind: it inflates and inserts the section rows,
     * constrains them into a vertical chain, then fills in the title, the first template and the
     * sub-section label. The layout must hold two fixed children before the inserted rows, because
     * rows are added at child index 2 onward and read back from there.
     */
    private void bindContent(ContentsViewHolder holder, Content content, int position) {

        ArrayList<Section> sections = (ArrayList<Section>) content.getSections();
        Context context = holder.title.getContext();

        if (sections != null && sections.size() > 0) {

            for (Section s : sections) {
                // 1-based position of the section within this content; added to the count of
                // earlier sections, it gives the number shown.
                int index = sections.indexOf(s) + 1;
                View sectionView = LayoutInflater.from(context)
                        .inflate(R.layout.contents_section_item, holder.rootLayout, false);
                // Each row needs its own ID so the ConstraintSet below can connect rows to each
                // other.
                sectionView.setId(View.generateViewId());

                TextView count = sectionView.findViewById(R.id.section_count);
                count.setText(String.valueOf(getIndexOfContent(content) + index));

                TextView sectionLabel = sectionView.findViewById(R.id.section_label);
                sectionLabel.setText(s.getLabel());
                // The label carries both IDs so the open handler can read them from the clicked
                // view instead of from the loop variables.
                sectionLabel.setTag(new RemediationTag(s.getSectionId(), content.getCategoryId()));

                ImageButton download = sectionView.findViewById(R.id.download_button);
                ProgressBar progressBar = sectionView.findViewById(R.id.download_progress);

                SectionStatusModel sectionStatusModel = findMatchingSectionStatus(s.getSectionId());

                // Without a matching status model none of the branches runs, and the row keeps the
                // inflated layout's own visibility and click state.
                if (sectionStatusModel != null) {
                    // Status 1 shows the download button, which starts a download for the section
                    // ID stored in its tag, and leaves the label inert.
                    if (sectionStatusModel.getDownloadStatus() == 1) {
                        progressBar.setVisibility(View.GONE);
                        download.setVisibility(View.VISIBLE);
                        download.setTag(s.getSectionId());
                        download.setOnClickListener(v -> OPReader.downloadStudyMaterial((String) v.getTag()));
                        sectionLabel.setOnClickListener(null);
                    } else if (sectionStatusModel.getDownloadStatus() == 2) {
                        progressBar.setVisibility(View.VISIBLE);
                        download.setVisibility(View.GONE);
                        sectionLabel.setOnClickListener(null);
                    } else if (sectionStatusModel.getDownloadStatus() == 3) {
                        progressBar.setVisibility(View.GONE);
                        download.setVisibility(View.GONE);
                        download.setEnabled(false);
                        download.setBackgroundColor(ContextCompat.getColor(
                                context, android.R.color.transparent));
                        download.setImageDrawable(ContextCompat.getDrawable(
                                context, R.drawable.ic_success));

                        TypedValue outValue = new TypedValue();
                        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                                outValue, true);
                        sectionLabel.setBackgroundResource(outValue.resourceId);

                        sectionLabel.setOnClickListener(v -> {
                            ContentsFragment.isEbookContentsVisible = true;
                            RemediationTag remediationTag = (RemediationTag) v.getTag();
                            OPReader.launchRemediations(remediationTag.getSectionID(),
                                    remediationTag.getCategoryID());
                        });
                    }
                }

                // Inserting at index + 2 keeps the rows after the two fixed children and in
                // section order, which the constraint loop relies on when it reads them back by
                // child index.
                holder.rootLayout.addView(sectionView, sections.indexOf(s) + 2, new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        // Cloning the current constraints keeps those of the fixed views. Each row is then pinned
        // 8dp from both sides; the first row sits 16dp below the sub-section title, each later row
        // 8dp below the previous one, and the last row 16dp above the templates area.
        if (sections != null && sections.size() > 0) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(holder.rootLayout);

            for (int i = 0; i < sections.size(); i += 1) {
                int index = i + 2;
                View view = holder.rootLayout.getChildAt(index);
                constraintSet.connect(view.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID,
                        ConstraintSet.START, (int) CommonUtils.convertDpToPixels(context, 8f));

                constraintSet.connect(view.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID,
                        ConstraintSet.END, (int) CommonUtils.convertDpToPixels(context, 8f));

                if (i == 0) {
                    constraintSet.connect(view.getId(), ConstraintSet.TOP, holder.subSectionTitle.getId(),
                            ConstraintSet.BOTTOM, (int) CommonUtils.convertDpToPixels(context, 16f));
                } else {
                    constraintSet.connect(view.getId(), ConstraintSet.TOP, holder.rootLayout.getChildAt(index - 1).getId(),
                            ConstraintSet.BOTTOM, (int) CommonUtils.convertDpToPixels(context, 8f));
                }

                if (i == sections.size() - 1) {
                    constraintSet.connect(view.getId(), ConstraintSet.BOTTOM, R.id.active_templates,
                            ConstraintSet.TOP, (int) CommonUtils.convertDpToPixels(context, 16f));
                }
            }

            constraintSet.applyTo(holder.rootLayout);
        } else {
            // With no sections, the sub-section title is tied directly above the templates area
            // with the same 16dp gap.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(holder.rootLayout);
            constraintSet.connect(holder.subSectionTitle.getId(), ConstraintSet.BOTTOM, R.id.active_templates,
                    ConstraintSet.TOP, (int) CommonUtils.convertDpToPixels(context, 16f));
            constraintSet.applyTo(holder.rootLayout);
        }

        holder.title.setText(content.getCategoryTitle());

        // Only the first template's title is shown; when there is none, the whole templates area
        // is hidden.
        if (content.getActiveLearningTemplates().size() > 0) {
            holder.learningTemplateTitle.setText(((ActiveLearningTemplate) content.getActiveLearningTemplates().get(0)).getTitle());
            holder.learningTemplateTitle.setOnClickListener(v -> {
                if (listener != null) {
                    // The listener gets the text currently in the view, which is the first
                    // template's title set just above.
                    String trackName = ((TextView) v).getText().toString();
                    listener.onTemplateClicked(trackName);
                }
            });
        } else {
            holder.rootLayout.findViewById(R.id.active_templates).setVisibility(View.GONE);
        }

        holder.subSectionTitle.setText(content.getSubSectionLabel());
    }


    private void bindContentAreaName(ContentAreaNameViewHolder contentAreaNameViewHolder, String contentAreaName) {
        // A null name or "n/a" in any letter case hides the header instead of showing text.
        if (contentAreaName != null && !contentAreaName.equalsIgnoreCase("n/a")) {
            contentAreaNameViewHolder.title.setVisibility(View.VISIBLE);
            contentAreaNameViewHolder.title.setText(contentAreaName);
        } else {
            contentAreaNameViewHolder.title.setVisibility(View.GONE);
        }
    }

    /**
     * Pairs the section and category IDs stored as the section label's tag, for the open handler.
     */
    private class RemediationTag {
        private String sectionID;
        private String categoryID;

        RemediationTag(String sectionID, String categoryID) {
            this.sectionID = sectionID;
            this.categoryID = categoryID;
        }

        String getSectionID() {
            return sectionID;
        }

        String getCategoryID() {
            return categoryID;
        }
    }
}
