/*
 * Shows a list of annotation actions in a PopupWindow at a point on the page and reports the
 * chosen one to a PopupListener. The constructor sets up the window once. show inflates fresh
 * content, builds an adapter whose callbacks route clicks, sets the width for the case and places
 * the window. Item tags are strings of the form "action_data", split at the first underscore
 * before they reach onAnnotationAction. Dismissing the window nulls popupWindow, which show uses
 * without a check, so each instance can be shown only once.
 */
package com.tordenex.reader.popup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taldatra.openpage.R;
import com.tordenex.reader.feeds.FeedsActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationPopup
{
    private PopupWindow popupWindow;
    private Activity activity;
    private Resources resources;
    private View anchorView;
    private PopupListener listener;
    private LayoutInflater inflater;


    public AnnotationPopup(Activity activity, View anchorView)
    {
        this.activity = activity;
        this.anchorView = anchorView;
        resources = activity.getResources();
        initPopup();
    }

    private void initPopup()
    {
        popupWindow = new PopupWindow(activity);
        popupWindow.setWidth(resources.getDimensionPixelSize(R.dimen.op2_annotation_menu_width));
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // Cleared so dismiss() and positionPopup skip a window that is already gone.
                popupWindow = null;
            }
        });

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
    }


    public void show(ArrayList<JSONObject> menuItems, JSONObject point, float hotspotScale, boolean smallSide, boolean isHighlight)
    {
        View view = inflater.inflate(R.layout.op2_annotation_menu_popupwindow, null);
        view.setPadding(0, 0,
                activity.getResources().getDimensionPixelSize(R.dimen.op2_contextMenuPaddingRight),
                activity.getResources().getDimensionPixelSize(R.dimen.op2_contextMenuPaddingRight));
        popupWindow.setContentView(view);
        ListView listView = (ListView) popupWindow.getContentView().findViewById(R.id.listViewPopupWindow);
        final ImageView arrow = (ImageView) popupWindow.getContentView().findViewById(R.id.arrow);
        // The arrow stays hidden unless the host is a FeedsActivity.
        arrow.setVisibility(View.GONE);

        app.tabs.AnnotationAdapter adp = new app.tabs.AnnotationAdapter(activity, R.layout.op2_annotation_menu_item, menuItems)
        {
            @Override
            public void onAnnotationClick(View v)
            {
                String data = (String) v.getTag();
                String actionType = data.split("_")[0];
                // Delete actions keep the popup open; every other action closes it before being
                // dispatched.
                if (!actionType.equals("delete"))
                {
                    popupWindow.dismiss();
                }
                dispatchAction(data);
            }

            @Override
            public void applyHighlight(String p_id, String p_title, String p_url)
            {
                popupWindow.dismiss();
                // Choosing a highlight always closes the popup before the listener is told.
                listener.updateHighlight(p_id, p_title, p_url);
            }
        };

        // The width checks run in order, so a FeedsActivity host overrides the highlight width
        // when both apply.
        if (isHighlight)
        {
            popupWindow.setWidth(resources.getDimensionPixelSize(R.dimen.op2_highlight_annotation_width));
        }
        if (activity instanceof FeedsActivity)
        {
            // The feeds width is the standard menu width minus the cut width, and the adapter is
            // switched out of edit mode here.
            popupWindow.setWidth(resources.getDimensionPixelSize(R.dimen.op2_annotation_menu_width) - resources.getDimensionPixelSize(R.dimen.op2_cut_annotation_menu_width));
            adp.setEditMode(false);
            arrow.setVisibility(View.VISIBLE);
        }
        listView.setAdapter(adp);
        positionPopup(point, hotspotScale, smallSide);
    }

    private void dispatchAction(String p_data)
    {
        String actionType = p_data.split("_")[0];
        int separatorIndex = p_data.indexOf('_');
        // For example, "note_12_a" gives type "note" and data "12_a". A tag with no underscore is
        // passed whole as both type and data.
        String actionData = separatorIndex >= 0 ? p_data.substring(separatorIndex + 1) : p_data;
        listener.onAnnotationAction(actionType, actionData);
    }

    private void positionPopup(JSONObject itemPoint, float hotspotScale, boolean smallSide)
    {
        // Coordinates default to 0. If "y" is missing, x has already been read but is not
        // adjusted, and the popup is still shown.
        int itemX = 0;
        int itemY = 0;
        try
        {
            itemX = itemPoint.getInt("x");
            itemY = itemPoint.getInt("y");
            // smallSide shifts the point up and left by fixed dimensions instead of scaling it.
            // Otherwise the point is scaled, so x 100 with scale 1.5 becomes 150.
            if (smallSide)
            {
                itemX -= resources.getDimensionPixelSize(R.dimen.op2_offset_value_width);
                itemY -= resources.getDimensionPixelSize(R.dimen.op2_offset_value_height);
            }
            else
            {
                itemX = (int) (itemX * hotspotScale);
                itemY = (int) (itemY * hotspotScale);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        if (popupWindow != null && anchorView != null)
        {
            // With NO_GRAVITY, the popup's top-left corner is placed at the given offsets within
            // the anchor view's window.
            popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, itemX, itemY);
        }
    }


    public void setListener(PopupListener listener)
    {
        this.listener = listener;
    }

    public void dismiss()
    {

        // The work runs on the UI thread, so dismiss can be called from any thread; the null check
        // covers a window that was already dismissed.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                if (popupWindow != null && popupWindow.isShowing())
                {
                    popupWindow.dismiss();
                }
            }
        });

    }

}
