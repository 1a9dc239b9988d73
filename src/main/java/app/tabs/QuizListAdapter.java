/*
 * Shows SectionInfo entries as rows with a title and an icon, using a report icon for type
 * "HDLReports" and a quiz icon for anything else. Views are cached in a ViewHolder tag, and the
 * dimmed flag set at construction draws rows half-transparent.
 */
package app.tabs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.main.model.SectionInfo;

import java.util.ArrayList;

public class QuizListAdapter extends BaseAdapter {

    private Context context;
    private int layoutResource;
    ArrayList<SectionInfo> quizzes;

    /**
     * dimmed must not be null, because getView unboxes it.
     */
    public QuizListAdapter(Context context, int layoutResource, ArrayList<SectionInfo> quizzes, Boolean dimmed) {
        super();
        this.layoutResource = layoutResource;
        this.context = context;
        this.quizzes = quizzes;
        this.dimmed = dimmed;
    }

    /**
     * Field initializers run before the constructor body, so the constructor's value replaces this
     * default.
     */
    private Boolean dimmed = false;

    /**
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        // A null list gives zero rows.
        return quizzes == null ? 0 : quizzes.size();
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return quizzes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View cnvtView, ViewGroup prnt) {
        View view = null;
        ViewHolder holder;
        // Inflates against the parent without attaching, so the row gets the parent's layout
        // params; the holder is tagged at once for reuse.
        if (cnvtView == null) {
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            view = layoutInflater.inflate(layoutResource, prnt, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.img_book_content);
            holder.text = (TextView) view.findViewById(R.id.txt_listcontent);
            view.setTag(holder);
        } else {
            view = cnvtView;
            holder = (ViewHolder) view.getTag();
        }

        SectionInfo item = quizzes.get(position);
        holder.text.setText(item.getTitle());
        // Only the exact type "HDLReports" gets the report icon; every other type gets the quiz
        // icon.
        if (item.getType().equals("HDLReports")) {
            holder.icon.setImageResource(R.drawable.op2_ic_report_icon);
        } else {
            holder.icon.setImageResource(R.drawable.op2_ic_quiz_icon_toc);
        }
        // A dimmed adapter draws every row at half opacity.
        if(dimmed) {
            view.setAlpha(0.5f);
        }
        return view;
    }

    static class ViewHolder {
        TextView text;
        ImageView icon;
    }

}
