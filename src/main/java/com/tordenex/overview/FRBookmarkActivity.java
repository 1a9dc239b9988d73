/*
 * Hosts BookmarkFragment in a screen with an up-navigating action bar and serves as its
 * OverviewCallback, turning fragment events into a view message or an activity result. onCreate
 * fetches the shared facade, takes the BookmarkView from the ApplicationMediator and attaches this
 * activity to it, then loads the current book from the library proxy for getBookId and
 * getBookTitle. Picking a bookmark returns it to the caller and closes the screen.
 */
package com.tordenex.overview;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.FragmentManager;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.ContentItem;
import com.tordenex.overview.fragment.BookmarkFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class FRBookmarkActivity extends BaseActivity implements OverviewCallback {

    private BookmarkView view;
    private c.a.a.a.c.b.a_2 facade;
    private Book library;

    private void setupActionBar() {
        ActionBar ab = getActionBar();
        ab.setIcon(R.drawable.op2_blank_logo);
        ab.setTitle(getResources().getString(R.string.op2_OVERVIEW_BOOKMARKS));

        // set display mode
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_HOME);

        ab.setDisplayHomeAsUpEnabled(true);
        ab.show();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws;
        // setupActionBar depends on this action bar feature.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.op2_fr_bookmark_activity);

        facade = AppFacade.getInstance();
        ApplicationMediator appmediator = (ApplicationMediator) facade.i("ApplicationMediator");
        view = appmediator.getOverview();
        view.attach(this);

        BookshelfManager bsm = (BookshelfManager) facade.j("LIBRARY_PROXY");
        library = bsm.getCurrentBook();

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the FragmentManager restores the existing fragment, so adding one only on
        // a fresh start avoids a second copy in fragment_container.
        if (savedInstanceState == null) {
            BookmarkFragment listFragment = new BookmarkFragment();
            fm.beginTransaction()
                    .add(R.id.fragment_container, listFragment)
                    .commit();
        }
        setupActionBar();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupActionBar arrives as android.R.id.home and closes the
        // screen; every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public String getBookId() {
        return library.getBookId();
    }

    @Override
    public void onBookmarkOpened(JSONObject annotation) {

        int type = 103;
        // The fixed code 103 and the serialized annotation go straight to the attached view;
        // BookmarkFragment uses this path to report a bookmark removal.
        view.showMessage(type, annotation.toString());
    }

    @Override
    public void onProgressChanged(int progress, int eta) {
    }

    @Override
    public void onBookmarkPicked(JSONObject annotation) {
        try {
            // The idref value is itself a JSON string, parsed and replaced by its spineId alone;
            // if the key is missing or unparsable, the trace is printed and the annotation goes
            // out unchanged.
            JSONObject idref = new JSONObject(annotation.getString("idref"));
            annotation.put("idref", idref.getString("spineId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent resultData = new Intent();
        resultData.putExtra("data", annotation.toString());
        // The caller receives result code 1 with the annotation text under the data extra.
        setResult(1, resultData);
        finish();
    }

    @Override
    public void onLibraryChanged() {
    }

    @Override
    public void onBookChanged(int eventId, ContentItem book) {
    }

    public String getBookTitle() {
        return this.library.getTitle();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }
}
