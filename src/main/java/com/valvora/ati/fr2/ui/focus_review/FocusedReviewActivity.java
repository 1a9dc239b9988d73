/*
 * Hosts a single FocusedReviewFragment that fills the content area and is found again by a fixed
 * tag. On creation it replaces any fragment under that tag with a fresh instance carrying the old
 * one's selected group indices, or none on first launch. Every touch is passed to the fragment
 * before normal dispatch. The fragment can close the screen with a result code when there are no
 * assessments.
 */
package com.valvora.ati.fr2.ui.focus_review;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.ui.BaseActivity;
import com.valvora.ati.fr2.ui.home.HomeFragment;

public class FocusedReviewActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "FOCUSED_REVIEW_FRAGMENT";

    @Override
    public void showOrHideMenuItems() {
        // Shows the search action in the menu held by the base class.
        menu.findItem(R.id.menu_search).setVisible(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager may still hold the old fragment, so its selected
        // indices are read before it is replaced.
        FocusedReviewFragment focusedReviewFragment = (FocusedReviewFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(android.R.id.content,
                (focusedReviewFragment != null) ? FocusedReviewFragment.newInstance(focusedReviewFragment.getSelectedGroupIndices()) : FocusedReviewFragment.newInstance(null),
                FRAGMENT_TAG);
        // commitNow runs the transaction synchronously, so the fragment is attached under its tag
        // before onCreate returns and later lookups, such as in dispatchTouchEvent, find it.
        fragmentTransaction.commitNow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        FocusedReviewFragment reviewFragment = (FocusedReviewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (reviewFragment != null) {
            // The fragment sees the event first, but the return value still comes from normal
            // dispatch, so the fragment cannot consume it.
            reviewFragment.handleTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false marks no item as handled here, leaving selections to other handlers such
        // as fragments.
        return false;
    }

    public void noAssessmentsFound() {
        // The result code tells the caller that no focused review data existed before this screen
        // closes.
        setResult(HomeFragment.NO_FOCUSED_REVIEW_RESULT_CODE);
        finish();
    }
}
