/*
 * Fragment versions of the snackbar and progress helpers, working on the fragment's root view,
 * plus showEmptyView, which replaces the content of a ConstraintLayout with a single message.
 * Every helper returns quietly when its view is missing, so calls made before the view exists or
 * after it is destroyed do nothing.
 */
package com.valvora.ati.fr2.ui;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.valvora.ati.fr2.R;
import com.google.android.material.snackbar.Snackbar;

public abstract class BaseFragment extends Fragment {

    protected void showSnackBarMessage(String message) {
        if (getView() == null)
            return;
        Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    protected void showIndefiniteSnackBarMessage(String message) {
        if (getView() == null)
            return;
        Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.dismiss),
            view -> snackbar.dismiss());
        snackbar.show();
    }

    protected void showIndefiniteSnackBarMessage(String message, String actionLabel, View.OnClickListener onClickListener) {
        if (getView() == null)
            return;
        Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(actionLabel, onClickListener);
        snackbar.show();
    }

    /**
     * Unlike the activity version this runs synchronously rather than posting, so it has to be
     * called on the main thread.
     */
    protected void showProgressBar(int viewId) {
       if(getView() == null)
           return;
            View progressBar = getView().findViewById(viewId);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
    }

    protected void hideProgressBar(int viewId) {
        if(getView() == null)
            return;
        View progressBar = getView().findViewById(viewId);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * The layout is cleared first, so earlier content, including a previous empty message, is
     * removed; calling it twice leaves exactly one TextView. The text gets a generated id because
     * ConstraintSet keys its constraints by view id.
     */
    protected void showEmptyView(View rootView, int layout, String message) {
        if (rootView == null) {
            return;
        }
        ConstraintLayout layoutLayout = rootView.findViewById(layout);
        if (layoutLayout == null)
            return;

        layoutLayout.removeAllViews();
        TextView emptyText = new TextView(getActivity());
        emptyText.setId(View.generateViewId());
        emptyText.setText(message);
        emptyText.setTextSize(18);
        layoutLayout.addView(emptyText, 0);

        // Pin the text to all four edges of the layout
        ConstraintSet set = new ConstraintSet();
        // Cloned after addView, so the copied constraints already include the new TextView that
        // the connect calls below refer to.
        set.clone(layoutLayout);
        set.connect(emptyText.getId(), ConstraintSet.TOP, layoutLayout.getId(), ConstraintSet.TOP, 8);
        set.connect(emptyText.getId(), ConstraintSet.LEFT, layoutLayout.getId(), ConstraintSet.LEFT, 8);
        set.connect(emptyText.getId(), ConstraintSet.RIGHT, layoutLayout.getId(), ConstraintSet.RIGHT, 8);
        set.connect(emptyText.getId(), ConstraintSet.BOTTOM, layoutLayout.getId(), ConstraintSet.BOTTOM, 8);
        set.applyTo(layoutLayout);
    }
}
