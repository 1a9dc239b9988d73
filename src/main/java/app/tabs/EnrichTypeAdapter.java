/*
 * Lists enrichment summary lines, showing each line in full and choosing an icon from the text
 * after its first space. The icon is found by testing that text against localized singular and
 * plural type names in a fixed order. Each row's views are cached in a ViewHolder that is tagged
 * on the row.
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

import java.util.ArrayList;

public class EnrichTypeAdapter extends BaseAdapter {

    private Context context;
    /**
     * A row layout supplied by the caller; it must contain img_enrich_type and txt_content.
     */
    private int layoutResource;
    /**
     * May be null, in which case getCount reports no rows.
     */
    ArrayList<String> lines;

    public EnrichTypeAdapter(Context context, int layoutResource, ArrayList<String> lines) {
        super();
        this.layoutResource = layoutResource;
        this.context = context;
        this.lines = lines;
    }


    @Override
    public int getCount() {
        return lines != null ? lines.size(): 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the line; read the text from lines.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View cnvtView, ViewGroup prnt) {
        View view = null;
        ViewHolder holder;
        // New rows get a fresh ViewHolder, which is attached as the tag at the end of getView so
        // recycled rows can read it back.
        if (cnvtView == null) {
            LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
            view = layoutInflater.inflate(layoutResource, prnt, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.img_enrich_type);
            holder.text = (TextView) view.findViewById(R.id.txt_content);
        } else {
            view = cnvtView;
            holder = (ViewHolder) view.getTag();
        }

        String content = lines.get(position);
        // The full line is displayed; only the icon depends on the type text.
        holder.text.setText(content);
        // Drops everything before the first space and trims, so "3 Videos" becomes "Videos" and
        // the leading word never takes part in matching; the branches below are tried top to
        // bottom and the first label found wins.
        content = content.substring(content.indexOf(" "), content.length()).trim();
        //Image
        if (content.contains(context.getString(R.string.op2_OVERVIEW_IMAGE)) || content.contains(context.getString(R.string.op2_OVERVIEW_IMAGES))) {
            holder.icon.setImageResource(R.drawable.op2_ic_image_icon);
        }
        //Audio
        else if (content.contains(context.getString(R.string.op2_OVERVIEW_AUDIO)) || content.contains(context.getString(R.string.op2_OVERVIEW_AUDIOS))) {
            holder.icon.setImageResource(R.drawable.op2_ic_audio_icon);
        }
        //Video
        else if (content.contains(context.getString(R.string.op2_OVERVIEW_VIDEO)) || content.contains(context.getString(R.string.op2_OVERVIEW_VIDEOS))) {
            // Video entries reuse the weblink icon.
            holder.icon.setImageResource(R.drawable.op2_ic_html_weblink);
        }
        //Tip
        else if (content.contains(context.getString(R.string.op2_OVERVIEW_TIP)) || content.contains(context.getString(R.string.op2_OVERVIEW_TIPS))) {
            holder.icon.setImageResource(R.drawable.op2_ic_tips_icon);
        }
        //Quiz
        else if (content.contains(context.getString(R.string.op2_OVERVIEW_QUIZ)) || content.contains(context.getString(R.string.op2_OVERVIEW_QUIZZES))) {
            holder.icon.setImageResource(R.drawable.op2_ic_quiz_icon);
        }
        //Gallery
        else if (content.contains(context.getString(R.string.op2_OVERVIEW_GALLERIES)) || content.contains(context.getString(R.string.op2_OVERVIEW_GALLERY))) {
            holder.icon.setImageResource(R.drawable.op2_ic_ppt_icon);
        }
        //html package
        else if (content.contains(context.getString(R.string.op2_OVERVIEW_HTML_PACKAGES))) {
            // HTML packages and weblinks are matched only by their plural labels.
            holder.icon.setImageResource(R.drawable.op2_ic_html_package);
        }
        //weblink
        else if (content.contains(context.getString(R.string.op2_OVERVIEW_HTML_WEBLINKS))) {
            holder.icon.setImageResource(R.drawable.op2_ic_html_weblink);
        }
        //file
        else if (content.contains(context.getString(R.string.op2_OVERVIEW_FILE)) || content.contains(context.getString(R.string.op2_OVERVIEW_FILES))) {
            holder.icon.setImageResource(R.drawable.op2_ic_file_icon);
        }
        // Tagging on every call is harmless for recycled rows and is what attaches the holder to
        // newly inflated ones.
        view.setTag(holder);
        return view;
    }

    static class ViewHolder {
        TextView text;
        ImageView icon;
    }

}
