/*
 * Binds a JSON array of annotation entries to list rows, each an inner view that shows a file
 * name, a type icon and download controls. getView looks up the live AnnotationFile for each
 * entry's "id" through the activity and binds it to a row, which registers the row as an Observer
 * of that file. Status and progress events from the file are moved onto the UI thread and turned
 * into button and progress visibility. A recycled row is detached from its previous file before it
 * is rebound, and readOnly decides whether the delete or the download button shows.
 */
package com.tordenex.reader.annotation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.NamedPayload;
import com.taldatra.customviews.ProgressButton;
import com.taldatra.openpage.R;
import com.tordenex.reader.annotation.model.AnnotationFile;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationListAdapter extends BaseAdapter {
	private FileAnnotationActivity activity;
	private JSONArray annotations;
	/**
	 * Read by applyStatus on every bind or refresh; when true, the delete button stays hidden in
	 * states 0 and 3.
	 */
	private boolean readOnly=false;
	/**
	 * One listener is shared by every row element and forwards to handleClick; the tags set by
	 * setButtonTags tell which element and entry were clicked.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(final View arg0) {
			handleClick(arg0);
		}
	};
	public AnnotationListAdapter(final FileAnnotationActivity activity, final JSONArray annotations,final boolean readOnly) {
		this.activity = activity;
		this.annotations = annotations;
		this.readOnly=readOnly;
	}
	
	@Override
	public int getCount() {
		// A null array counts as empty, so the list shows no rows.
		return (annotations == null)?0:annotations.length();
	}

	@Override
	public Object getItem(final int position) {
		try {
			// Returns the raw JSON element; an index that org.json rejects is logged and yields
			// null.
			return annotations.get(position);
		} catch (final JSONException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView,final ViewGroup parent) {
		AnnotationItemView annotView = (AnnotationItemView)convertView;
		try {
			final JSONObject ast = annotations.getJSONObject(position);
			final String id = ast.getString("id");
			// May be null when the activity has no live file for this id; the row then falls back
			// to the status stored in the JSON.
			final AnnotationFile file = activity.findItem(id);
			// Three cases: a fresh row is created and bound; a recycled row whose tag holds
			// another id is first detached from its old file so it stops getting that file's
			// updates; a row already showing this id only refreshes its status.
			if (annotView == null) {
				annotView = new AnnotationItemView(activity,parent);
				annotView.bind(file,ast);
			}
			else if (id.equals(annotView.getTag()) == false) {
				annotView.detach();
				annotView.bind(file, ast);
			}
			else {
				annotView.applyStatus((annotView.annotation != null) ? annotView.annotation.getDownloadStatus() : ast.getInt("downloadStatus"));
			}
		} catch (final JSONException ex) {
			ex.printStackTrace();
		}
		return annotView;
	}
	
	/**
	 * One list row; its tag holds the bound annotation id, and as an Observer of the bound file it
	 * redraws on status and progress events.
	 */
	class AnnotationItemView extends RelativeLayout implements Observer {
		private TextView fileNameView;
		private ImageButton downloadButton, deleteButton;
		private AnnotationFile annotation = null;
		ProgressButton progressButton;     
	    RelativeLayout progressLayout;   
	    TextView cancelText; 
		
		public AnnotationItemView(final Context context,final ViewGroup parent) {
			super(context);
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.op2_adapter_annotation_file, this);
			// annotation is still null at this point, so detach does nothing on a new row.
			detach();
		}
		private void setFileIcon(final String ext) {
			// These are substring tests, and the first matching group wins. For example, ".pptx"
			// misses the doc and pdf groups and hits the ppt group. Extensions outside the outer
			// list get the generic icon.
			if (".doc, .docx, .txt, .odt,.mp3, .3gp, .wav, .wma,.mp4,.jpg, .jpeg, .png, .gif, .bmp,.xls, .xlsx,.ppt, .pptx,.pdf,.html".contains(ext)) {
				final Resources resources = getContext().getResources();
				final Drawable drawable = 
					(".doc, .docx, .txt, .odt".contains(ext))? resources.getDrawable(R.drawable.op2_ic_file_doc):
						(".pdf".contains(ext))?resources.getDrawable(R.drawable.op2_ic_file_pdf):
					    (".ppt, .pptx".contains(ext))?resources.getDrawable(R.drawable.op2_ic_file_ppt):
					    	(".xls, .xlsx".contains(ext))?resources.getDrawable(R.drawable.op2_ic_file_spreadsheet):
					    		(".jpg, .jpeg, .png, .gif, .bmp".contains(ext))?resources.getDrawable(R.drawable.op2_ic_file_image):
					    			(".mp3, .3gp, .wav, .wma".contains(ext))? resources.getDrawable(R.drawable.op2_ic_file_audio):
					    				(".mp4".contains(ext))? resources.getDrawable(R.drawable.op2_ic_file_video):
					    					(".html".contains(ext))?resources.getDrawable(R.drawable.op2_ic_file_html)
					    						:resources.getDrawable(R.drawable.op2_ic_file_other);
				fileNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
			} else {
				fileNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.op2_ic_file_other), null, null, null);
			}
		}
		/**
		 * Each tag joins a role prefix with the id, e.g. id "42" gives "download_42" and
		 * "link_42", so the shared listener can tell both the role and the entry from the clicked
		 * view.
		 */
		private void setButtonTags(final String id) {
			fileNameView.setTag("link_" + id);
			downloadButton.setTag("download_" + id);
			deleteButton.setTag("delete_" + id);
			cancelText.setTag("Downloading.._" + id);
		}
		@Override
		public void update(final Observable observable, final Object data) {
			// The payload is cast according to the event name: an Integer status or an Integer
			// percentage; other names are ignored.
			final NamedPayload npayload = (NamedPayload)data;
			
			final String name = npayload.name;
			if (name.equals("downloadStatusChanged")) {
				final Integer status = (Integer)npayload.payload;
				// Status changes are posted to the UI thread because the notifying thread is not
				// fixed; progress is posted inside updateProgress.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						applyStatus(status);
					}
				});
			}else if (name.equals("assetDownloadProgressChanged")) {
				final int progress = (Integer)npayload.payload;
				showProgress(progress);
			}
		}
		
		/**
		 * Order matters: the tag must be set before later getView calls compare it, and initViews
		 * must run before bindName and applyStatus use the child views.
		 */
		public void bind(final AnnotationFile file,final JSONObject ast) throws JSONException {
			annotation = file;
			if (file != null) {
				file.addObserver(this);
			}
			final String id = ast.getString("id");
			final String name = ast.getString("name");
			setTag(id);
			initViews(id);
			bindName(name,file);

			// The live file's status is preferred; the JSON "downloadStatus" is used only when no
			// file was found.
			if(annotation!=null){
				applyStatus(annotation.getDownloadStatus());
			}else
			applyStatus(ast.getInt("downloadStatus"));
		}
		
		/**
		 * Child views are looked up again on every bind, and the progress button is left with no
		 * click listener.
		 */
		private void initViews(final String id) {
	    	fileNameView = (TextView)findViewById(R.id.txt_file_name_annotation);
			downloadButton = (ImageButton)findViewById(R.id.btn_download);
			deleteButton = (ImageButton)findViewById(R.id.btn_delete_file);
			progressButton=(ProgressButton) findViewById(R.id.progressBarEnrichment);
			progressButton.setOnClickListener(null);
			progressLayout=(RelativeLayout)findViewById(R.id.progressBarLayout);
			cancelText=(TextView)findViewById(R.id.txtProgressCancel);
			setButtonTags(id);
		}
		/**
		 * Only values strictly between 0 and 100 reach the bar, and only while it is visible; e.g.
		 * 45 is applied, while 0 and 100 leave the bar unchanged.
		 */
		private void updateProgress(final Integer progress){
	    	activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressButton.getVisibility() == View.VISIBLE) {
						if ((progress > 0) && (progress < 100)) {
							Log.d("progress", "progress="+String.valueOf(progress));
							progressButton.setProgress(progress);
					}
				}
			}
			});
	    }
		private void bindName(final String name,final AnnotationFile file) {
			fileNameView.setText(name);
			// The extension is lowercased with Locale.ROOT so that ".PDF" matches the lowercase
			// lists in setFileIcon on any device locale.
			setFileIcon(activity.getExtension(name).toLowerCase(Locale.ROOT));
			bindClickListeners(file);
		}
		private void showProgress(final int progress) {
			updateProgress(progress);
		}
		private void bindClickListeners(final AnnotationFile file) {
			fileNameView.setOnClickListener(itemClickListener);
			deleteButton.setOnClickListener(itemClickListener);
			downloadButton.setOnClickListener(itemClickListener);
			cancelText.setOnClickListener(itemClickListener);
		}
		
		/**
		 * Maps status codes 0 to 3 to view states; any other code changes nothing. Callers are
		 * already on the UI thread, so setButtonState runs at once and the visibility calls later
		 * in each case override it.
		 */
		private void applyStatus(final Integer status) {
			final int ColorGreen = getResources().getColor(R.color.op2_base_color);
			final int ColorBlack = getResources().getColor(R.color.op2_dark_grey);
			// download status codes of the annotation file
			switch(status) {
			// State 0 shows the download icon and hides progress; in readOnly mode the download
			// button stays and delete hides, otherwise the reverse.
			case 0:
				updateProgress(0);
				setButtonState(View.VISIBLE,View.GONE,R.drawable.op2_ic_enrich_download);
				fileNameView.setTextColor(ColorBlack);
				if(readOnly){
					deleteButton.setVisibility(View.GONE);
					downloadButton.setVisibility(View.VISIBLE);
				}
				else{
					deleteButton.setVisibility(View.VISIBLE);
					downloadButton.setVisibility(View.GONE);
				
				}
			break;
			// State 1 puts the timer icon on the download button and hides progress and delete.
			case 1:
				setButtonState(View.VISIBLE,View.GONE,R.drawable.op2_ic_timmer_icon);
				fileNameView.setTextColor(ColorBlack);
				deleteButton.setVisibility(View.GONE);
			break;
			// State 2 shows the progress bar and its layout and hides the download and delete
			// buttons.
			case 2:
				setButtonState(View.GONE,View.VISIBLE,R.drawable.op2_app_icon);
				fileNameView.setTextColor(ColorBlack);
				deleteButton.setVisibility(View.GONE);
			break;
			// State 3 hides the download button and progress, colors the name with the base color,
			// and shows delete unless readOnly.
			case 3:
				updateProgress(0);
				setButtonState(View.GONE,View.GONE,R.drawable.op2_ic_trash);
				fileNameView.setTextColor(ColorGreen);
				if(readOnly)
					deleteButton.setVisibility(View.GONE);
				else
					deleteButton.setVisibility(View.VISIBLE);
			break;
			}
		}
		
		/**
		 * downloadStatus is the visibility for downloadButton and iconStatus the visibility for
		 * both progress views; icon becomes the download button's background.
		 */
		private void setButtonState(final Integer downloadStatus,final Integer iconStatus,final int icon) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					downloadButton.setBackgroundResource(icon);
					final Integer oldIconVisibility = progressLayout.getVisibility();
					final Integer oldVisibility = downloadButton.getVisibility();
					progressLayout.setVisibility(iconStatus);
					progressButton.setVisibility(iconStatus);
					// The visibility is written only when it differs from the current one.
					if (oldVisibility != downloadStatus) {
						downloadButton.setVisibility(downloadStatus);
					}
				}
			});
		}
		
		/**
		 * Must run before a row is rebound so its previous file stops calling update on it.
		 */
		public void detach() {
			if (annotation != null) {
				annotation.deleteObserver(this);
			}
		}
	}
	
	/**
	 * Replaces the data and redraws; rows whose id no longer matches are rebound in getView.
	 */
	public void setAnnotations(final JSONArray annotations) {
		this.annotations = annotations;
		notifyDataSetChanged();
	}
	
	/**
	 * Rows redraw so applyStatus reapplies delete and download visibility with the new flag.
	 */
	public void setReadOnly(final boolean readOnly) {
		this.readOnly=readOnly;
		notifyDataSetChanged();
	}
	
	public void handleClick(final View view) {
		// No click handling at this level; always throws a NullPointerException
		throw null;
	}
	
	
}
