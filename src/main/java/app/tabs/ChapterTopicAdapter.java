/*
 * Feeds a spinner of chapters and topics held as JSON objects; each row reads "title", an id from
 * "bookId" or else "topicId", and "isChapter" to choose a chapter or topic layout. getDropDownView
 * builds the rows of the open list, ticks the row at selectedIndex, and greys out a first entry
 * with no "topicId" as a "please select" placeholder. By default getView shows only the selected
 * entry's title in the closed spinner; after setSimpleMode(true) it builds the same full rows as
 * the drop-down. Callers move the tick with setSelection or setSelectedPosition and swap lists
 * with setItems, while isEnabled keeps position 0 from being picked.
 */
package app.tabs;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldatra.openpage.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It is a custom BaseAdapter to list the chapters and topics in spinners.
 * <p>This Adapter is having custom layouts.</p>
 * <p>The selected topic/chapter is identified by a tick mark.</p>
 */

public class ChapterTopicAdapter extends BaseAdapter {
    /**
     * The constructor replaces this default list with the caller's list.
     */
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    /**
     * False by default, so getView draws only the selected title until setSimpleMode(true) is
     * called.
     */
    private boolean simpleMode = false;
    private Context context;

    /**
     * The passed list is kept, not copied, so a later setItems with a different list clears this
     * one in place.
     */
    public ChapterTopicAdapter(Context context, ArrayList<JSONObject> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Gives the row holding the "please select" placeholder a white background
     *
     * @param textView the row's label
     */
    private void highlightPlaceholder(final TextView textView) {
        // Compares the label with the localized placeholder text, so only a row showing that text
        // is recoloured; the cast requires the label's direct parent to be a RelativeLayout in the
        // row layouts.
        if (textView.getText().equals(context.getResources().getString(R.string.op2_ANNOTATION_HYPERLINK_PLEASE_SELECT))) {
            ((RelativeLayout) textView.getParent()).setBackgroundColor(context.getResources().getColor(R.color.op2_white));
        }
    }

    /**
     * Position of the selected chapter/topic; it is marked with a tick
     * whenever the list is shown again.
     */
    int selectedIndex = 0;

    /**
     * Has the same effect as setSelection; neither rebuilds rows, so the tick moves only when rows
     * are drawn again.
     */
    public void setSelectedPosition(int integer) {
        selectedIndex = integer;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Builds a drop-down row for a chapter or topic
     *
     * @return Adapted view
     */
    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        // getItemViewType returns 1 for topics and 0 for chapters or entries without a usable
        // "isChapter" flag, so the switch picks one of the two row layouts.
        int type = getItemViewType(position);
        View itemView = null;
        LayoutInflater inf = ((Activity) context).getLayoutInflater();

        switch (type) {
            case 0: //chapter
                itemView = inf.inflate(R.layout.op2_adapter_textview_chpter, prnt, false);
                break;
            case 1: //topic
                itemView = inf.inflate(R.layout.op2_adapter_textview_topic, prnt, false);
                break;

            default:
                break;
        }
        LinearLayout cntnr = (LinearLayout) itemView.findViewById(R.id.chapter_topic_label_container);
        TextView txtvw = (TextView) itemView.findViewById(R.id.custom_view);
        ImageView checkmark = (ImageView) itemView.findViewById(R.id.custom_view_image);
        // Every row starts without a tick; only the row at selectedIndex turns it on below.
        checkmark.setVisibility(View.INVISIBLE);
        try {
            // Resets to full opacity so that only the placeholder row is dimmed.
            txtvw.setAlpha(1f);
            if (position == 0) {
                // Only the first entry can act as the placeholder, and only when it lacks
                // "topicId"; for example, a first object holding just a title shows the greyed
                // "please select" text instead of that title.
                if (!items.get(position).has("topicId")) {
                    txtvw.setAlpha(0.5f);
                    txtvw.setText(context.getResources().getString(R.string.op2_ANNOTATION_HYPERLINK_PLEASE_SELECT));
                } else {
                    txtvw.setText(items.get(position).getString("title"));
                    String id;
                    // When both keys are present, "bookId" wins over "topicId".
                    if (items.get(position).has("bookId")) {
                        id = items.get(position).getString("bookId");
                    } else {
                        id = items.get(position).getString("topicId");
                    }
                    if (position == selectedIndex) {
                        checkmark.setVisibility(View.VISIBLE);
                    }
                    // Parses the id string to an int and sets it as the label's view id; a
                    // non-numeric id raises NumberFormatException, which the generic catch logs,
                    // leaving the title and tick in place but no view id.
                    txtvw.setId(Integer.valueOf(id));
                }
            } else {
                // Rows after the first follow the same steps as a first row that is not a
                // placeholder.
                txtvw.setText(items.get(position).getString("title"));
                String id;
                if (items.get(position).has("bookId")) {
                    id = items.get(position).getString("bookId");
                } else {
                    id = items.get(position).getString("topicId");
                }
                if (position == selectedIndex) {
                    checkmark.setVisibility(View.VISIBLE);
                }
                txtvw.setId(Integer.valueOf(id));
            }
        } catch (JSONException e) {
            // Failures are only logged; the partly filled row is still returned.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position serves as the id, so ids shift when the list is replaced.
        return position;
    }

    @Override
    public int getItemViewType(int pos) {
        // Entries without "isChapter" fall through to 0 and render as chapters; a value that
        // cannot be read as a boolean is logged and also gives 0.
        if (items.get(pos).has("isChapter")) {
            try {
                if (items.get(pos).getBoolean("isChapter")) {
                    //chapter
                    return 0;
                } else {
                    //topic
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;

    }

    @Override
    public View getView(int position, View cnvtView, ViewGroup prnt) {
        // In the default mode, apart from the placeholder case, the closed spinner shows the title
        // at selectedIndex whatever position is asked for, so the collapsed view follows the
        // selection rather than the row index.
        if (!simpleMode) {
            View view = ((Activity) context).getLayoutInflater().inflate(R.layout.op2_adapter_textview, prnt, false);
            TextView txtVw = (TextView) view.findViewById(R.id.custom_view);
            txtVw.setAlpha(1f);
            if (position == 0) {
                // A first entry without "topicId" shows the greyed placeholder instead of the
                // selection.
                if (!items.get(position).has("topicId") && (position == 0)) {
                    txtVw.setAlpha(0.5f);
                    txtVw.setText(context.getResources().getString(R.string.op2_ANNOTATION_HYPERLINK_PLEASE_SELECT));
                } else {
                    try {
                        // selectedIndex must lie inside the list; an index out of range throws
                        // IndexOutOfBoundsException, which the generic catch logs, leaving the
                        // label as it was inflated.
                        if (items.get(selectedIndex).has("title")) {
                            txtVw.setText(items.get(selectedIndex).getString("title"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    if (items.get(selectedIndex).has("title")) {
                        txtVw.setText(items.get(selectedIndex).getString("title"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return view;
        } else {
            // Simple mode builds the same row as getDropDownView, but checks for "title" before
            // reading it and applies highlightPlaceholder at the end.
            int type = getItemViewType(position);
            View itemView = null;
            LayoutInflater inf = ((Activity) context).getLayoutInflater();

            switch (type) {
                case 0: //chapter
                    itemView = inf.inflate(R.layout.op2_adapter_textview_chpter, prnt, false);
                    break;
                case 1: //topic
                    itemView = inf.inflate(R.layout.op2_adapter_textview_topic, prnt, false);
                    break;

                default:
                    break;
            }
            LinearLayout cntnr = (LinearLayout) itemView.findViewById(R.id.chapter_topic_label_container);
            TextView txtvw = (TextView) itemView.findViewById(R.id.custom_view);
            ImageView checkmark = (ImageView) itemView.findViewById(R.id.custom_view_image);
            checkmark.setVisibility(View.INVISIBLE);
            try {
                txtvw.setAlpha(1f);
                if (position == 0) {
                    if (!items.get(position).has("topicId")) {
                        txtvw.setAlpha(0.5f);
                        txtvw.setText(context.getResources().getString(R.string.op2_ANNOTATION_HYPERLINK_PLEASE_SELECT));
                    } else {
                        // A missing "title" leaves the inflated label text in place instead of
                        // throwing, as the drop-down path would.
                        if (items.get(position).has("title")) {
                            txtvw.setText(items.get(position).getString("title"));
                        }
                        String id;
                        if (items.get(position).has("bookId")) {
                            id = items.get(position).getString("bookId");
                        } else {
                            id = items.get(position).getString("topicId");
                        }
                        if (position == selectedIndex) {
                            checkmark.setVisibility(View.VISIBLE);
                        }
                        txtvw.setId(Integer.valueOf(id));
                    }
                } else {
                    if (items.get(position).has("title")) {
                        txtvw.setText(items.get(position).getString("title"));
                    }
                    String id;
                    if (items.get(position).has("bookId")) {
                        id = items.get(position).getString("bookId");
                    } else {
                        id = items.get(position).getString("topicId");
                    }
                    if (position == selectedIndex) {
                        checkmark.setVisibility(View.VISIBLE);
                    }
                    txtvw.setId(Integer.valueOf(id));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the placeholder background is applied even when reading the
                // JSON fails part way.
                highlightPlaceholder(txtvw);
            }
            return itemView;
        }
    }

    @Override
    public int getViewTypeCount() {
        // From Lollipop on, the BaseAdapter default is used; earlier releases report the two
        // layouts that getItemViewType can return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.getViewTypeCount();
        } else {
            return 2;
        }
    }

    /**
     * Method enables and disables an item in a {@link android.widget.Spinner}
     * @return true, if you need the item to be selectable
     */
    @Override
    public boolean isEnabled(int position) {
        // The first row is never selectable, which keeps the placeholder entry from being chosen;
        // other rows follow BaseAdapter, which enables every item.
        if(position == 0)
            return false;
        else
            return super.isEnabled(position);
    }

    /**
     * Only moves the tick index; visible rows show the new tick once they are rebuilt, for example
     * after notifyDataSetChanged.
     */
    public void setSelection(int currentPosition) {
        selectedIndex = currentPosition;
    }

    /**
     * Switches getView between the compact selected title (false) and full chapter/topic rows
     * (true); the change shows on the next getView.
     */
    public void setSimpleMode(boolean b) {
        simpleMode = b;
    }

    /**
     * Empties the previous list in place before switching to a different new one, so a caller
     * still holding that list sees it empty. selectedIndex is kept.
     */
    public void setItems(ArrayList<JSONObject> chapterList) {
        // The identity check keeps a list that is passed back in from being cleared, which would
        // otherwise empty the new data too.
        if (items != chapterList) {
            items.clear();
        }
        items = chapterList;
    }
}
