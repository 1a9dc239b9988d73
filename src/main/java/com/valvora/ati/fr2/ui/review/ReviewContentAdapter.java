/*
 * Binds study material results into list rows that show the content area name, a score and the
 * last access date, and reports row taps to a ReviewItemClickListener. The constructor sorts the
 * given list in place in reverse natural order and keeps that same list, which the fragments later
 * read back and re-sort before refreshing. Type-1 rows show a percentage from their own correct
 * and total counts. Other rows show the counts from one shared PostStudyQuiz, or no score when
 * none was given.
 */
package com.valvora.ati.fr2.ui.review;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.focused_review.PostStudyQuiz;
import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class ReviewContentAdapter extends RecyclerView.Adapter<ReviewContentAdapter.ReviewViewHolder> {

    private final ReviewItemClickListener listener;
    private ArrayList<GetStudyMaterialsResult> studyMaterialsResults;
    private PostStudyQuiz postStudyQuiz;

    static class ReviewViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView noCorrect;
        TextView dateAccessed;

        ReviewViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.review_item_title);
            noCorrect = view.findViewById(R.id.review_item_no_correct);
            dateAccessed = view.findViewById(R.id.review_item_accessed);
        }
    }

    ReviewContentAdapter(ReviewItemClickListener listener, ArrayList<GetStudyMaterialsResult> dataSet) {
        this(listener, dataSet, null);
    }

    ReviewContentAdapter(ReviewItemClickListener listener, ArrayList<GetStudyMaterialsResult> dataSet, PostStudyQuiz postStudyQuiz) {
        this.listener = listener;
        studyMaterialsResults = dataSet;
        this.postStudyQuiz = postStudyQuiz;
        // Sorting the caller's list in place means the fragment's filtered list and this adapter
        // share one order; reverseOrder relies on the items' natural ordering, so they must be
        // Comparable.
        Collections.sort(dataSet, Collections.reverseOrder());
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //declare the layout, the view and get reference to fields from view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_content_list_item, parent, false);
        return new ReviewViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int position) {
        //assign data to views
        GetStudyMaterialsResult data = studyMaterialsResults.get(position);

        holder.title.setText(data.getContentAreaName());
        if(data.getResourceTypeID() == 1) {
            // Multiplying by 100 before dividing turns the fraction into a percentage: 7 correct
            // of 8 gives 87.5 and the text Score: 87.5%.
            double scoreInPercent = (double) (100 * data.getCorrect()) / data.getTotal();
            String score = "Score: " + String.format(Locale.US, "%.1f", scoreInPercent) + "%";
            holder.noCorrect.setText(score);
        } else {
            // Post Study Quiz
            if(postStudyQuiz == null) {
                holder.noCorrect.setVisibility(View.GONE);
            } else {
                postStudyQuiz.getQuizCorrectAnswers().intValue();
                postStudyQuiz.getQuizTotalQuestions().intValue();
                // Every row that is not type 1 shows the same quiz counts, for example Score: 4 /
                // 5, whatever its own correct and total values are.
                String score = "Score: " + String.format(Locale.US, "%d / %d", postStudyQuiz.getQuizCorrectAnswers(), postStudyQuiz.getQuizTotalQuestions());
                holder.noCorrect.setText(score);
            }
        }
        String lastAccessed = "Accessed: " + formatTestDate(data.getLastAccessed());
        holder.dateAccessed.setText(lastAccessed);

        holder.itemView.setOnClickListener(v -> {
            // The position captured when the row was bound is used to look the item up again when
            // the row is tapped.
            listener.onItemClick(position, studyMaterialsResults.get(position));
        });
    }

    private String formatTestDate(String date) {
        //test date format - /Date(1539235330000-0000)/
        if(TextUtils.isEmpty(date)) {
            return "Never";
        } else {
            // Strips the /Date( prefix and then a minus sign, four digits and the closing )/,
            // leaving milliseconds since the epoch: /Date(1539235330000-0000)/ becomes
            // 1539235330000. Any other suffix reaches Long.parseLong and throws
            // NumberFormatException.
            date = date.replace("/Date(", "").replaceFirst("[-]\\d{4}[)][/]", "");
            Date formatDate = new Date(Long.parseLong(date));

            // A new formatter is created for each call and formats the date in the device's
            // default time zone.
            return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(formatDate);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return studyMaterialsResults != null ? studyMaterialsResults.size() : 0;
    }

    interface ReviewItemClickListener {
        void onItemClick(int position, GetStudyMaterialsResult data);
    }

    public ArrayList<GetStudyMaterialsResult> getStudyMaterialsResults() {
        return studyMaterialsResults;
    }
}
