package com.tordenex.reader.annotation;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatra.customviews.CustomLayoutKeyboardListener;
import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.webview.WebviewActivity;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for presenting HTTP web links.
 **/
public class WeblinkActivity extends AnnotationActivity {

	private EditText mWeblinkURL;
	private EditText mWeblinkLabelEditText;
	private TextView mWebLinkURLTextView;
	private TextView mWeblinkLableTextView;
	private ImageView mWeblinkPlaceholderView;
	private ImageView mWeblinkPlaceholderEditView;
	private ImageView mWebLinkButton;
	private ImageView mWebLinkEditButton;
	private FrameLayout mImageFrameLayout;
	private FrameLayout mImageFrameLayoutEdit;
	private ProgressBar mWebLinkProgress;
	private ProgressBar mWebLinkProgressEdit;
	private Bitmap immediateBitmap = null;
	
	/**
	 * Any change to the label or the URL re-checks the save and edit-link buttons.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			onShareClicked();			
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			openLinkIfOnline();
		}
	};

	/**
	 * Starts as "" rather than null, so the equals checks in onShareClicked and onEditDone work
	 * before an annotation is read.
	 */
	private String mSavedWeblinkURL = "";
		
	private String mSavedWeblinkLabel = "";
	
	

	// / Sets up the window and the content layout.
	private void init() {
		// Must come before setContentView, as the window feature cannot be requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.op2_annotation_weblink);

	}

	// / Finds the views, shows the edit page if needed and attaches the link listeners.
	private void findViews() {

		findWeblinkViews();

		// Shows the edit page in create or edit mode:
		if (mode.equals("create")
				|| mode.equals("edit")) {

			viewFlipper.showNext();

		}

		mWebLinkButton.setOnClickListener(clickListener);
		mWebLinkEditButton.setOnClickListener(clickListener);
		mWebLinkURLTextView.setOnClickListener(clickListener);
		// Applies the same preview sizing at start-up that onConfigurationChanged applies later.
		adjustLayout(getResources().getConfiguration());
	}

	// / Attaches the listeners of the URL and label fields.
	private void updateTimestamps() {

		mWeblinkLabelEditText.addTextChangedListener(textWatcher);
		mWeblinkURL.addTextChangedListener(textWatcher);

		// Loads the page when the URL field loses focus:
		mWeblinkURL.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {

					String URL = mWeblinkURL.getText().toString().trim();

					if (!URL.equals("")) {
						parseAnnotation(URL);
					}
				}
			}
		});

		// Sets a listener so the user may press the "Enter" key to load page:
		mWeblinkURL.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Enter is consumed, even when the URL is blank. Key-down
				// returns false and goes to the field's default handling.
				if (KeyEvent.KEYCODE_ENTER == keyCode) {
					if (event.getAction() == android.view.KeyEvent.ACTION_UP) {

						String URL = mWeblinkURL.getText().toString().trim();

						// Don't try to load if the URL is empty:

						if (!URL.equals("")) {
							parseAnnotation(URL);
						}

						return true;
					}
				}

				return false;
			}
		});
	}

	// / Opens the link in the web view activity.
	private void updateHeaderViews() {
		String url;
		// In create and edit the typed URL is opened; in other modes the saved one is.
		if (mode.equals("create")
				|| mode.equals("edit"))
			url = this.mWeblinkURL.getText().toString();
		else
			url = mSavedWeblinkURL;

		Intent webviewIntent = new Intent(this, WebviewActivity.class);

		if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0)
			url = "http://" + url;

		webviewIntent.putExtra("url", url);		
		startActivity(webviewIntent);
	}

	// / Fills the edit fields from the annotation.
	private void confirmDelete() {

			if (annotation != null) {

				try {
					// The label is read first, so a missing url updates mSavedWeblinkLabel but
					// leaves both fields unchanged.
					mSavedWeblinkLabel = annotation.getString("label");

					mWeblinkURL.setText(annotation.getString("url"));
					mWeblinkLabelEditText.setText(mSavedWeblinkLabel);
					mWeblinkLabelEditText.setSelection(mSavedWeblinkLabel
							.length());
				} catch (JSONException exc) {
					exc.printStackTrace();
				}
			}


	}

	// / Fills the preview views from the annotation.
	private void showNextPage() {

		if (annotation != null) {

			try {

				// Each key is checked with has, so a missing key leaves its view as it was.
				if (annotation.has ("url"))
				{
					String url = annotation.getString ("url");

					mWebLinkURLTextView.setText (url);
				}

				if (annotation.has ("label"))
				{
					String name = annotation.getString ("label");

					mWeblinkLableTextView.setText (name);

				}

				if (annotation != null && annotation.has("url")) {
					// This saved URL is the baseline used by onShareClicked, onEditDone and the
					// preview and read-only loads.
					mSavedWeblinkURL = annotation.getString("url");
				}

			} catch (JSONException exc) {
				exc.printStackTrace();
			}
		}
	}

	private void findWeblinkViews() {
		mWeblinkURL = ((EditText) findViewById(R.id.edt_weblinkURL));
		mWeblinkLabelEditText = (EditText) findViewById(R.id.edt_weblink);
		mWeblinkPlaceholderView = (ImageView) findViewById(R.id.imgLinkURL);
		mImageFrameLayout = (FrameLayout) findViewById(R.id.imgLayout);

		CustomLayoutKeyboardListener l = ((CustomLayoutKeyboardListener) findViewById(R.id.weblink_view));
		mWebLinkProgress = (ProgressBar) findViewById(R.id.prgrss);
		mWebLinkButton = (ImageView) findViewById(R.id.btnLink);
		setupViews();
		
		showNextPage();
		updateTimestamps();

	}

	public void showErrorPage() {

		AppUtils.showToast(this, getString(R.string.op2_ANNOTATION_WEBLINK_ERROR_LOADING_PAGE), Toast.LENGTH_LONG);
		// A null bitmap switches the frame to the error placeholder.
		this.setBitmap(null);
	}

	// / Opens the link if a network connection is available.
	private void openLinkIfOnline() {

		int networkType = NetworkUtil.getNetworkType(this);
		
		// A network type below 1 is treated as offline, and the link is not opened.
		if (networkType < 1) 
		{
			AppUtils.showToast(this, getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE), Toast.LENGTH_SHORT);
			return;
		}


		updateHeaderViews();

	}

	// / Shows the loaded page image again after a layout change.
	private void refreshPreview()
	{

		// There is nothing to redraw until a page image has arrived through setBitmap.
		if (immediateBitmap != null) {

			if (mode.equals("create")
					|| mode.equals("edit"))
			{
				if (mImageFrameLayoutEdit != null) {

					mImageFrameLayoutEdit.setVisibility(View.VISIBLE);					

					showBitmap(mImageFrameLayoutEdit,
							mWeblinkPlaceholderEditView, immediateBitmap);
				}
			} else if(mode.equals("preview") || mode.equals("readOnly")) {
				if (mImageFrameLayout != null) {
					mImageFrameLayout.setVisibility(View.VISIBLE);

					showBitmap(mImageFrameLayout,
							mWeblinkPlaceholderView, immediateBitmap);
				}
			}
		}
	}
	// / Stores the edited fields and refreshes the preview views:
	private void saveFields() {

		saveLinkFields();

		showNextPage();

		mSavedWeblinkURL = mWeblinkURL.getText().toString().trim();

	}

	// / Writes the edit fields into the annotation.
	private void saveLinkFields() {

		String URL = mWeblinkURL.getText().toString().trim();

		if (!Pattern.matches("^(https?|http)://.*", URL))
			URL = "http://" + URL;
		
		try {
			annotation.put("url", URL);

			String label = mWeblinkLabelEditText.getText().toString();
			annotation.put("label", label);
			annotation.put("groups", groups);

			if (annotation != null && annotation.has("id")) {
				annotation.put("id", annotation.getString("id"));
				annotation.put("type", annotation.getString("type"));
			}

		} catch (JSONException exc) {
			exc.printStackTrace();
		}
	}

	private Boolean isValidUrl(String URL) {

		if (!Pattern.matches("^(https?|http)://.*", URL))
			URL = "http://" + URL;
		
		// The whole string must match. "example.com" passes, while "localhost", "a.b" (one-letter
		// ending) and any URL with a space or "#" fail.
		String regex = "^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*";

		Boolean result = URL.matches(regex);

		return result;
	}

	// Hides the link buttons while a page is loading.
	public void getGroupIds()
	{
		// Only visible buttons are changed, so a GONE button stays GONE.
		if (mWebLinkButton.getVisibility() == View.VISIBLE)
		{
			mWebLinkButton.setVisibility(View.INVISIBLE);
		}
		if (mWebLinkEditButton.getVisibility() == View.VISIBLE)
		{
			mWebLinkEditButton.setVisibility(View.INVISIBLE);
		}
	}
	
	// Shows the link buttons again.
	public void onEditClicked ()
	{		
		// Only invisible buttons are restored, so a GONE button stays hidden.
		if (mWebLinkButton.getVisibility() == View.INVISIBLE)
		{
			mWebLinkButton.setVisibility(View.VISIBLE);
		}
		if (mWebLinkEditButton.getVisibility() == View.INVISIBLE)
		{
			mWebLinkEditButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void onShareClicked ()
	{
		String label = mWeblinkLabelEditText.getText().toString().trim();
		String URL = mWeblinkURL.getText().toString().trim();

		
		// Save is disabled when the label or URL is empty, the URL fails isValidUrl, or both match
		// the saved values and dirty is false. The edit-link button is enabled along with save but
		// never disabled here.
		Boolean disableButtons = false;

		// Should also disable the button if the matched URL is the same as the
		// saved one:
		if (android.text.TextUtils.isEmpty(label)
				|| android.text.TextUtils.isEmpty(URL) || !isValidUrl(URL))
			disableButtons = true;
		else if (mSavedWeblinkLabel.equals(label)
				&& mSavedWeblinkURL.equals(URL) && !dirty)
			disableButtons = true;

		if (!disableButtons)
		{
			enableView(saveButton);
	        enableView(mWebLinkEditButton);
		}
		else
		{
			disableView (saveButton);
		}
	}

	// / Loads the weblink annotation on the UI thread.
	@Override
	public void loadAnnotation (final String json)
	{
        // Posted to the UI thread because onUrlLoaded writes into views.
        runOnUiThread(new Runnable () {
                                
            public void run ()
            {
            	onUrlLoaded(json);                    
            }
        });
	}

	// / Sets the title for the edit or the view state:
	@Override
	protected void setModeState(String state) {

		TextView label = titleText;

		if (state.equals("edit")
				|| state.equals("create")) {

			label = titleEditText;
		}

		int key = R.string.op2_COMMON_WEBLINK;

		if (state.equals("edit")) {

			key = R.string.op2_ANNOTATION_WEBLINK_EDIT;
		}

		String name = getString(key);


		if (readOnly) {

			name = getString(R.string.op2_COMMON_WEBLINK);
		}

		label.setText(name);

	}

	// / Shows the progress view and asks the mediator to load the page.
	public void parseAnnotation(String url)
	{

		// loadPage is called in every mode. The frame and progress bar change only in the four
		// named modes, and only once the frame has been found.
		if (mode.equals("create") || mode.equals("edit")){

			if (mImageFrameLayoutEdit != null) {
				mImageFrameLayoutEdit.setVisibility(View.VISIBLE);

				// setBitmap hides this bar again when the page result arrives.
				if (mWebLinkProgressEdit.getVisibility() == View.GONE)
					mWebLinkProgressEdit.setVisibility(View.VISIBLE);
					
				getGroupIds();

				hideKeyboard();
			}
		}else if (mode.equals("preview") || mode.equals("readOnly")) {

			if (mImageFrameLayout != null) {
				mImageFrameLayout.setVisibility(View.VISIBLE);

				if (mWebLinkProgress.getVisibility() == View.GONE)
					mWebLinkProgress.setVisibility(View.VISIBLE);
					
				getGroupIds();
			}
		}
		annotationsMediator.clearChapter(url);
	}


	public void onUrlLoaded(String json)
	{
		super.loadAnnotation (json);



		showNextPage();
	}

	// / Asks to discard changes, or closes or reverts when nothing has changed.
	@Override
	public void onEditDone() {
		super.onEditDone();

		String label = mWeblinkLabelEditText.getText().toString().trim();
		String url = mWeblinkURL.getText().toString().trim();

		if (mode.equals("create")) {
			if (!android.text.TextUtils.isEmpty(label)
					&& !android.text.TextUtils.isEmpty(url) && isValidUrl(url))
				confirmDiscard();
			else
				cancelAndFinish();

		} else if (mode.equals("edit")) {
			// && binds tighter than ||, so a changed URL or the dirty flag alone asks for
			// confirmation, even when a field is empty.
			if (!android.text.TextUtils.isEmpty(label)
					&& !android.text.TextUtils.isEmpty(url) && !mSavedWeblinkLabel.equals(label)
					|| !mSavedWeblinkURL.equals(url) || dirty)
				confirmDiscard();
			else
				revertEdits();
		}
	}

	// / Handle the back button press.
	@Override
	public void handleBack() {
		super.handleBack();
	}

	// / Handles the rotation by adjusting the preview to the new configuration.
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		
		adjustLayout(config);

	}

	// / Entry point for the activity.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		init();

		super.onCreate(savedInstanceState);

		findViews();

	}

	@Override
	public void startCreate() {
		super.startCreate();
	}

	// / Fills the edit fields and loads the saved page.
	@Override
	public void enterEditMode()
	{

		super.enterEditMode();

		// Fills the edit fields before the saved URL is loaded.
		confirmDelete();

		String URL = mSavedWeblinkURL;
		
		// Falls back to the annotation's URL when none is saved yet:
		if (URL != null && URL.equals("")){
			try{
				// If the annotation has no url, the exception is caught and the empty saved URL is
				// still passed to parseAnnotation.
				mSavedWeblinkURL = annotation.getString("url");
			}catch (Exception e)
        	{
        		e.printStackTrace();
        	}
		}
		
		parseAnnotation (mSavedWeblinkURL);

	}

	// / Sets the values of the fields based on the annotation.
	@Override
	public void enterPreviewMode()
	{

		super.enterPreviewMode();


		// Runs first so mSavedWeblinkURL is taken from the annotation before the page is loaded.
		showNextPage();

		parseAnnotation (mSavedWeblinkURL);
	}
	
	@Override
	public void enterReadOnlyMode ()
	{
		super.enterReadOnlyMode ();

		showNextPage();

		parseAnnotation (mSavedWeblinkURL);
	}

	// / Saves the weblink, or updates it in edit mode.
	@Override
	public void onSaveClicked() {

		try
		{
			String json = buildWeblinkJson ();


			// If we're in edit mode, we fire the edit message instead of save.
			if (mode.equals("edit"))
			{


				try {
					sendUpdate ("weblink", new JSONObject (json));
				}
				catch (JSONException exc)
				{
					exc.printStackTrace ();
				}

				saveFields();
				hideKeyboard();
				enterPreviewMode();
			}
			else {
				// Build the intent to pass back to the calling activity:
				Intent intent = new Intent();
				intent.putExtra("actionType", "save");
				// Rebuilt from the same fields, so the content matches json above.
				intent.putExtra("data", buildWeblinkJson());

				if (createPreview)
					handleResult(intent);
				else
					finishWithResult(intent);
			}

		}
		catch (Exception exc)
		{
			// Any exception from building, sending or finishing is only logged, and the activity
			// stays as it is.
			exc.printStackTrace();
		}
	}

	// / Converts the values of the edit fields into JSON data:
	private String buildWeblinkJson() {

		JSONObject json = new JSONObject();
		String URL = mWeblinkURL.getText().toString().trim();

		if (!Pattern.matches("^(https?|http)://.*", URL))
			URL = "http://" + URL;
		
		String label = mWeblinkLabelEditText.getText().toString();
		try {
			json.put("url", URL);
			json.put("label", label);
			json.put("groups", groups);
			json.put("type","weblink");

			if (annotation != null && annotation.has("id")) {
				json.put("id", annotation.getString("id"));
			}

		} catch (JSONException exc) {
			exc.printStackTrace();
		}

		return json.toString();

	}
	
	@Override
	public void findEditViews ()
	{
		super.findEditViews ();

		mWebLinkURLTextView = ((TextView) findViewById(R.id.txtURL));
		mWeblinkLableTextView = (TextView) findViewById(R.id.txtLabel);

		mWeblinkPlaceholderEditView = (ImageView) findViewById(R.id.imgLinkURL_edt);
		mWebLinkEditButton = (ImageView) findViewById(R.id.btnLink_edt);
		mImageFrameLayoutEdit = (FrameLayout) findViewById(R.id.imgLayout_edt);

		RelativeLayout layoutButtons = (RelativeLayout) findViewById(R.id.layoutButtons_edt);
		ScrollView ll = (ScrollView) findViewById(R.id.scrollView_edt);

		mWebLinkProgressEdit = (ProgressBar) findViewById(R.id.edtPrgrss);

	}
	
	
	// / Sets the bitmap displayed in the view and hides the progress views.
	// / A null bitmap shows the placeholder.
	public void setBitmap(Bitmap bitmap)
	{
		// Kept so refreshPreview can redraw the image after a layout change.
		this.immediateBitmap = bitmap;

		// Both progress bars are hidden whatever the mode, because only one of them was shown.
		if (mWebLinkProgress.getVisibility() == View.VISIBLE)
			mWebLinkProgress.setVisibility(View.GONE);

		if (mWebLinkProgressEdit.getVisibility() == View.VISIBLE)
			mWebLinkProgressEdit.setVisibility(View.GONE);

		if (mode.equals("create") || mode.equals("edit"))
		{
			if (mImageFrameLayoutEdit != null) {

				mImageFrameLayoutEdit.setVisibility(View.VISIBLE);

				if (bitmap != null) {

					showBitmap(mImageFrameLayoutEdit, mWeblinkPlaceholderEditView,
							bitmap);

				} else {

					showPlaceholder(mImageFrameLayoutEdit, mWeblinkPlaceholderEditView);

				}
			}
		}
		else if(mode.equals("preview") || mode.equals("readOnly")){

			if (mImageFrameLayout != null) {
				mImageFrameLayout.setVisibility(View.VISIBLE);

				if (bitmap != null) {

					showBitmap(mImageFrameLayout, mWeblinkPlaceholderView,
							bitmap);

				} else {

					showPlaceholder(mImageFrameLayout, mWeblinkPlaceholderView);

				}
			}
		}
	}
	
	// / Shows the bitmap in the frame, sized to the current orientation.
	private void showBitmap (FrameLayout frame, ImageView placeholder, Bitmap bitmap)
	{
		frame.setBackground(getResources().getDrawable(R.drawable.op2_textview_border));

		placeholder.setImageBitmap (bitmap);
		// FIT_XY stretches the image to the frame without keeping its aspect ratio.
		placeholder.setScaleType (ImageView.ScaleType.FIT_XY);

		FrameLayout.LayoutParams params; 
		// LayoutParams sizes are in pixels, so 700 is a pixel width that applies only in landscape
		// on screens that are not large.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !AppUtils.isLargeScreen(this)) 
			params = new FrameLayout.LayoutParams(700, FrameLayout.LayoutParams.MATCH_PARENT);
		else 
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER; 
		placeholder.setLayoutParams(params); 

		hideKeyboard();
	}

	// / Shows the error placeholder in the frame.
	private void showPlaceholder (FrameLayout frame, ImageView placeholder)
	{
		frame.setBackground(getResources().getDrawable(R.drawable.op2_weblink_errorpage_baground));

		placeholder.setImageBitmap (BitmapFactory.decodeResource(getResources(), R.drawable.op2_weblink_placeholder));

		// -2 is WRAP_CONTENT, so the placeholder keeps its own size, centred in the frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2,-2);
		params.gravity = Gravity.CENTER; 
		placeholder.setLayoutParams(params); 

	}

	// / Refreshes the preview on screens narrower than 600dp.
	private void adjustLayout(Configuration config)
	{		
		// smallestScreenWidthDp does not change with rotation. Both branches use the same test, so
		// only widths below 600dp refresh, and an undefined orientation does nothing.
		int screenWidth = config.smallestScreenWidthDp;

		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			if (screenWidth != 600 && screenWidth < 600)
				refreshPreview();
		}
		else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			if (screenWidth != 600 && screenWidth < 600)
				refreshPreview();

		}
	}
}
