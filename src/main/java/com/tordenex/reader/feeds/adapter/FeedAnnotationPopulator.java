/*
 * Builds the type-specific body of annotation feed rows and runs one shared MediaPlayer for voice
 * annotations. inflateContainer swaps in the layout for an annotation type. bindViews then looks
 * up that layout's views into a FeedViewHolder and calls the matching bind method. Each holder
 * observes its Annotation. The playback methods publish events ("startPlayback", "pausePlayback",
 * "playingStatusChanged", "stopPlayback") on the annotation being played, and the observing holder
 * updates its play icon, seek bar and duration text. The player, the playing annotation, its file
 * path, its holder and a once-per-second progress timer all live in the populator, so one
 * recording is loaded at a time.
 */
package com.tordenex.reader.feeds.adapter;

import app.util.Constants;
import app.util.StoragePaths;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldatra.customviews.ExpandableTextView;
import com.taldatra.customviews.ProgressButton;
import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.ReaderState;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.annotation.model.AudioAnnotation;
import com.tordenex.reader.annotation.model.HighlightAnnotation;
import com.tordenex.reader.annotation.model.HyperlinkAnnotation;
import com.tordenex.reader.annotation.model.NoteAnnotation;
import com.tordenex.reader.annotation.model.WebLinkAnnotation;

import app.events.NamedPayload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the seek-bar listener because createPlayer registers this object on the seek bar of
 * the row whose recording it loads.
 */
public class FeedAnnotationPopulator implements SeekBar.OnSeekBarChangeListener  {
	/**
	 * Set by initialize and returned by getInstance; null until initialize runs.
	 */
	private static FeedAnnotationPopulator instance;
	/**
	 * Static so the nested static FeedViewHolder can use it for runOnUiThread and the RTL check;
	 * every new populator overwrites it.
	 */
	private static Activity activity;
	/**
	 * Holder of the row that last called createPlayer; pauseIfActive and onAnnotationToggled do
	 * nothing while it is null.
	 */
	private FeedViewHolder holder;
	/**
	 * Single player for every row; createPlayer replaces it and stopPlayer releases it and sets it
	 * to null.
	 */
	protected MediaPlayer player;
	/**
	 * At most one timer exists, because startProgressTimer schedules only while this is null.
	 */
	private Timer progressTimer = null;
	/**
	 * Annotation whose recording is loaded in player; playback events are published on it so its
	 * row's holder reacts.
	 */
	private AudioAnnotation voiceModel;
	/**
	 * File path of the loaded recording, compared with a row's path to tell a click on the same
	 * recording from a click on another.
	 */
	private String currentPath = "";
	private String bookId;
	/**
	 * Groups scanned by isTeacherAuthored to find one the selected user owns.
	 */
	private ArrayList<Group> bookshelfItems;
	
	public FeedAnnotationPopulator(Activity currentActivity, ArrayList<Group> groups, String bookId){
		activity = currentActivity;
		this.bookshelfItems = groups;
		this.bookId = bookId;
	}
	
	/**
	 * Handles a play-icon click. With no player, it creates and starts one. With a playing player,
	 * updatePlayback pauses it or switches recordings. With a stopped player, updatePlayback
	 * resets the pause state and restarts the timer, and start then resumes from the player's
	 * current position.
	 */
	private void togglePlayback(FeedViewHolder holder, AudioAnnotation model){
		if(player!=null){
			holder.voiceSeekBar.setEnabled(true);
			if(player.isPlaying()){
				holder.voiceSeekBar.setEnabled(true);
				// Stops the ticks first; in the switch case createPlayer can only schedule a new
				// timer once progressTimer is null again.
				cancelProgressTimer();
				updatePlayback(holder, model);
			}else{
				holder.playIcon.setImageResource(R.drawable.op2_ic_feed_voice_pause_active);
				updatePlayback(holder, model);
				player.start();
			}
		}else{
			Log.d("reader","mPlayer is null");
			createPlayer(holder, model);
			holder.voiceSeekBar.setEnabled(true);
			holder.playIcon.setImageResource(R.drawable.op2_ic_feed_voice_pause_active);
		}
	}

	public static FeedAnnotationPopulator getInstance(){
		return instance;
	}

	/**
	 * Runs from the completion listener. It clears the paused state and saved position, and sends
	 * "stopPlayback" with the total rounded to whole seconds (61,400 ms gives 61 s, so "01:01").
	 * It then rewinds the player so the next start plays from the beginning.
	 */
	private void handlePlaybackCompleted() {
		voiceModel.setPaused(false);
		voiceModel.setPlaybackPosition(0);
		String duration = formatTime(msToSeconds(player.getDuration())*1000);
		voiceModel.publish("stopPlayback", duration);
		cancelProgressTimer();
		player.seekTo(0);
	}

	/**
	 * True only when the owner equals ReaderState.selectedPath; the owner must be non-null or
	 * equals throws.
	 */
	protected boolean isOwnAnnotation(Annotation model){
		if(model.getOwner().equals(ReaderState.selectedPath))
			return true;
		else
			return false;
	}
	/**
	 * Holds one feed row's views and observes that row's annotation. Only the views of the
	 * inflated type are looked up, so fields for other types can be null or left from an earlier
	 * bind.
	 */
	protected static class FeedViewHolder implements Observer{
		protected TextView headerText;
		protected RelativeLayout headerLayout;
		protected RelativeLayout contentLayout;
		protected LinearLayout containerLayout;
		protected TextView subtitleText;
		protected TextView metaText;
		protected TextView dateText;
		protected TextView authorText;
		protected TextView pageText;
		protected ImageView coverIcon;
		protected ImageView roleIcon;
		protected ImageView actionIcon;
		protected RelativeLayout footerLayout;
		protected ImageView shareIcon;
		protected ImageView deleteIcon;
		protected View dividerView;
		protected TextView hyperlinkChapterText;
		protected TextView hyperlinkLabel;
		protected TextView hyperlinkBookText;
		protected ImageView hyperlinkImage;
		protected TextView weblinkLabel;
		protected TextView weblinkUrl;
		protected ExpandableTextView noteText;
		protected TextView highlightText;
		protected ImageView highlightColorView;
		protected TextView iconLabel;
		protected SeekBar voiceSeekBar;
		protected TextView durationText;
		protected TextView voiceText;
		protected ImageView downloadIcon;
		protected ImageView playIcon;
		protected ProgressButton downloadProgress;
		protected RelativeLayout progressLayout;
		protected Annotation annotation;

		/**
		 * Dispatches on the event name. The payload type depends on the event: a String for
		 * "stopPlayback", a JSONObject for "playingStatusChanged", and an Integer for the download
		 * events. Play-icon changes for the first two events are posted to the UI thread.
		 */
		@Override
		public void update(Observable observable, Object data) {
			NamedPayload namedPayload = (NamedPayload) data;
			String eventName = namedPayload.name;
			Log.i("eventName feeds", eventName);
			if(eventName.equals("stopPlayback")){
				// Payload is the already formatted total duration, so the text becomes
				// "00:00/<total>".
				String duration = namedPayload.payload.toString();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playIcon.setImageResource(R.drawable.op2_ic_feed_voice_active);
					}
				});
				voiceSeekBar.setProgress(0);
				showDuration(formatTime(0)+"/"+duration);
				voiceSeekBar.setEnabled(false);
			}else if(eventName.equals("playingStatusChanged")){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playIcon.setImageResource(R.drawable.op2_ic_feed_voice_pause_active);
					}
				});
				String duration="";
				int progress=0;
				// Fields written by startProgressTimer: "progress" is in milliseconds at
				// whole-second steps, and "totalDuration" is a formatted string. On JSONException
				// the defaults 0 and "" stay in place.
				JSONObject payload = (JSONObject) namedPayload.payload;
				try {
					progress = payload.getInt("progress");
					duration = payload.getString("totalDuration");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Ticks past the seek bar's maximum are dropped. Since progress is already a whole
				// number of seconds, 3,000 ms becomes 3 after ceil and shows as "00:03".
				if(progress <= voiceSeekBar.getMax()){
					voiceSeekBar.setProgress(progress);
					showDuration(formatTime((int)Math.ceil((progress*1d)/1000)*1000)+"/"+duration);
				}				
			}else if(eventName.equals("pausePlayback")){
				playIcon.setImageResource(R.drawable.op2_ic_feed_voice_active);
				voiceSeekBar.setEnabled(false);
			}else if(eventName.equals("startPlayback")){
				playIcon.setImageResource(R.drawable.op2_ic_feed_voice_pause_active);
				voiceSeekBar.setEnabled(true);
			}else if(eventName.equals("downloadStatusChanged")){
				handleDownloadStatus((Integer) namedPayload.payload);
			}else if(eventName.equals("assetDownloadProgressChanged")){
				updateDownloadProgress((Integer) namedPayload.payload);
			}else if(eventName.equals("assetDownloadProgressChanged")) {
				final int progress = (Integer) namedPayload.payload;
				updateDownloadProgress(progress);
			}
		}
		/**
		 * Disables playback controls and swaps the download icon for the progress bar while the
		 * file downloads.
		 */
		private void showDownloadingState() {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					playIcon.setEnabled(false);
					playIcon.setEnabled(false);
					voiceSeekBar.setEnabled(false);
					playIcon.setImageResource(R.drawable.op2_ic_feed_voice_inactive);
					downloadIcon.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
					downloadProgress.setVisibility(View.VISIBLE);
				}
			});
		}
		/**
		 * Shows the same disabled, progress-visible state as a running download, for status 2.
		 */
		private void showAssetInProgress() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playIcon.setEnabled(false);
					playIcon.setImageResource(R.drawable.op2_ic_feed_voice_inactive);
					Log.d("JSLogs","ASSET_IN_PROGRESS");
					voiceSeekBar.setEnabled(false);
					downloadIcon.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
					downloadProgress.setVisibility(View.VISIBLE);
				}
			});
		}
		/**
		 * Unregisters from the previous annotation first, so a reused holder stops reacting to
		 * events of the annotation it showed before. The new annotation must be non-null.
		 */
		public void setAnnotation(Annotation annotation) {
			if(this.annotation != null)
				this.annotation.deleteObserver(this);
			this.annotation = annotation;
			annotation.addObserver(this);
		}
		/**
		 * Rounds milliseconds to the nearest whole second: 1,499 gives 1 and 1,500 gives 2.
		 */
		private int msToSeconds(int progress) {
			return (int) Math.round(progress/1000.0);
		}
		/**
		 * Applies the value only while the progress bar is visible and the value is above zero;
		 * otherwise the bar keeps its last value.
		 */
		private void updateDownloadProgress(final Integer progress) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (downloadProgress.getVisibility() == View.VISIBLE) {
						Log.d("JSLogs","updateProgress:"+progress);
						if (progress > 0) {
							
							downloadProgress.setProgress(progress);
						}
					}
				}
			});
		}
		
		/**
		 * Statuses outside 0 to 3 match no case and leave the row unchanged.
		 */
		protected void handleDownloadStatus(Integer status) {
			switch (status) {
	        	case 0: // not downloaded
	        		activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadIcon.setVisibility(View.VISIBLE);
							progressLayout.setVisibility(View.GONE);
							downloadProgress.setVisibility(View.GONE);
							playIcon.setEnabled(false);
							voiceSeekBar.setEnabled(false);
							playIcon.setImageResource(R.drawable.op2_ic_feed_voice_inactive);
						}
	        		});
	        		
					break;
	        	case 1: // download in progress
	        		showDownloadingState();
					break;
	        	case 2: // asset in progress
	        		showAssetInProgress();
					break;
	        	case 3: // downloaded
	        		Log.d("JSLogs","ASSET_DOWNLOADED");
	        		showAssetDownloaded();

					break;
			}
		}

		/**
		 * After enabling the play icon, opens the recording in a temporary player just to read its
		 * length. It shows "00:00/<total>", sets the seek bar maximum, and releases the player.
		 */
		private void showAssetDownloaded() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playIcon.setEnabled(true);
					downloadIcon.setVisibility(View.GONE);
					downloadProgress.setVisibility(View.GONE);
					progressLayout.setVisibility(View.GONE);
					playIcon.setImageResource(R.drawable.op2_ic_feed_voice_active);
				}
			});
			MediaPlayer player = new MediaPlayer();
			int duration = 0;
			// Recording path pattern: book directory, "/recordings/", annotation id, extension.
			// bindVoice, updatePlayback and createPlayer build the same string, and currentPath
			// comparisons rely on them matching.
			String path = StoragePaths.getInstance().getBookDir(ReaderState.currentBookId)+"/recordings/"+annotation.getAnnotationId()+Constants.videoExtension;
			
			try {
				player.setDataSource(path);
				player.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
			duration =(int)Math.round(player.getDuration()/1000.0);
			showDuration(formatTime(0)+"/"+formatTime(duration*1000));
			// Maximum is the duration rounded to whole seconds in milliseconds (61,400 becomes
			// 61,000), matching the whole-second steps the progress ticks use.
			voiceSeekBar.setMax(msToSeconds(player.getDuration())*1000);
			player.release();
		}
		/**
		 * Formats as "mm:ss" with minutes taken within the hour and seconds within the minute, so
		 * hours are dropped. For 3,725,000 ms: 62 − 60 = 2 minutes and 3,725 − 3,720 = 5 seconds,
		 * giving "02:05". RTL layouts format with the English locale.
		 */
		private String formatTime(int milliseconds){
			Locale locale = Locale.getDefault();
			if(AppUtils.getInstance().isRtl(activity))
				locale = new Locale("en");
			
			return String.format(locale, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds)-
			TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)) ,
			TimeUnit.MILLISECONDS.toSeconds(milliseconds) - 
			TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
		}
		/**
		 * Posts to the UI thread and also makes the duration text visible, since it can start
		 * hidden.
		 */
		private void showDuration(final String time){
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					durationText.setVisibility(View.VISIBLE);
					durationText.setText(time);
				}});
		}
	}							
		
	
	/**
	 * Decodes the book cover scaled to the list image dimensions, with op2_no_cover handed to the
	 * loader as its fallback. Any exception returns null, which leaves the ImageView without a
	 * drawable.
	 */
	protected BitmapDrawable loadCover(String bookId){
		try{
			
			StoragePaths paths = StoragePaths.getInstance();

			String path = paths.getBookCoverPath(bookId);
			int width = activity.getResources().getDimensionPixelSize(R.dimen.op2_width_image_listview);
			int height = activity.getResources().getDimensionPixelSize(R.dimen.op2_height_image_listview);
			
			Bitmap bitmap = AppUtils.getInstance().loadScaledBitmap(path, activity, R.drawable.op2_no_cover, width, height);
			BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),bitmap);
			
			return drawable;
		}catch(Exception e){
			return null;
		}
	}
	/**
	 * "student" only for the user's own annotation while selectedTitle is not "2"; every other
	 * case is "teacher".
	 */
	protected String getRole(Annotation model){
		return isOwnAnnotation(model)&&!ReaderState.selectedTitle.equals("2") ? "student" : "teacher";
	}
	
	/**
	 * Skips layouts that have no role icon.
	 */
	protected void setTeacherIcon(FeedViewHolder holder){
		if(holder.roleIcon !=null)
			holder.roleIcon.setImageResource(R.drawable.op2_ic_teacher);
	}
	
	protected void setStudentIcon(FeedViewHolder holder){
		if(holder.roleIcon!=null)
			holder.roleIcon.setImageResource(R.drawable.op2_ic_student);
	}
	
	/**
	 * False for the user's own annotations and for teacher-authored ones, and true otherwise; the
	 * teacher check can cache its result on the annotation.
	 */
	protected boolean isSharedAnnotation(Annotation model){
		if(model.getOwner().equals(ReaderState.selectedPath)||isTeacherAuthored(model.getGroups(),model))
			return false;
		return true;
	}

	/**
	 * The icon follows getRole, so an own annotation shows the teacher icon when selectedTitle is
	 * "2".
	 */
	protected void bindRoleIcon(FeedViewHolder holder, Annotation model){
		String role = getRole(model);

		if(role.equals("teacher"))
			setTeacherIcon(holder);
		else{
			setStudentIcon(holder);
		}
	}
	
	/**
	 * Places the type icon at the end side of the label, which follows the layout direction.
	 */
	protected void setTypeIcon(FeedViewHolder holder, String type){
		int typeIcon = AppUtils.getInstance().getFeedIconResId(type);
		
		holder.iconLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, typeIcon, 0);
	}
	
	/**
	 * Half alpha makes the disabled state visible; enableView restores full alpha.
	 */
	protected void disableView(View view){
		view.setEnabled(false);
		float alpha = 0.5f;
		view.setAlpha(alpha);
	}
	
	protected void enableView(View view){
		view.setEnabled(true);		
		float alpha = 1.0f;
		view.setAlpha(alpha);
	}
	
	/**
	 * Replaces the static instance and the static activity; later getInstance calls return this
	 * object.
	 */
	public static void initialize(Activity act, ArrayList<Group> groups, String bookId){
		instance = new FeedAnnotationPopulator(act, groups, bookId){
			
		};
	
	}
	
	/**
	 * Any type other than the five listed gives an empty label.
	 */
	private String getTypeLabel(String type){
		if(type.equals("voice"))
			return activity.getResources().getString(R.string.op2_FEEDS_VOICE_ANNOTATION);
		else if(type.equals("note"))
			return activity.getResources().getString(R.string.op2_FEEDS_NOTE);
		else if(type.equals("hyperlink"))
			return activity.getResources().getString(R.string.op2_FEEDS_HYPERLINK);
		else if(type.equals("weblink"))
			return activity.getResources().getString(R.string.op2_FEEDS_WEBLINK);
		else if(type.equals("highlight"))
			return activity.getResources().getString(R.string.op2_FEEDS_HIGHLIGHT);
		else 
			return "";
	}
	
	/**
	 * For each known type, clears the container and picks its layout; "file" reuses the note
	 * layout. An unknown type keeps the old children and appends a note layout. inflate with
	 * attachToRoot true returns the container itself, so bindViews searches the whole container.
	 */
	protected void inflateContainer(FeedViewHolder holder, String type, Annotation model){
		View container = null;
		LayoutInflater inflater = LayoutInflater.from(activity);

		int resId = R.layout.op2_feeds_note_container;
		if(type.equals("note")){
			holder.containerLayout.removeAllViews();
			resId = R.layout.op2_feeds_note_container;
		}else if(type.equals("weblink")){
			holder.containerLayout.removeAllViews();
			resId = R.layout.op2_feeds_weblink_container;
		}else if(type.equals("hyperlink")){
			holder.containerLayout.removeAllViews();
			resId = R.layout.op2_feeds_hyperlink_container;
		}else if(type.equals("voice")){
			holder.containerLayout.removeAllViews();
			resId = R.layout.op2_feeds_voicenote_container;
		}else if(type.equals("highlight")){
			holder.containerLayout.removeAllViews();
			resId = R.layout.op2_feeds_highlight_container;
		}else if(type.equals("file")){
			holder.containerLayout.removeAllViews();
			resId = R.layout.op2_feeds_note_container;
		}
		container = inflater.inflate(resId, holder.containerLayout, true);
		
		bindViews(holder, container, type, model);
	}
	
	/**
	 * Chooses the subclass cast from the type string, so a type that does not match the model's
	 * class throws ClassCastException. Types without a branch, such as "file", bind nothing.
	 */
	protected void bindViews(FeedViewHolder holder, View view,String type, Annotation model){
		if(type.equals("hyperlink")){
			holder.hyperlinkChapterText = (TextView)view.findViewById(R.id.hyperlink_chapter_title);
			holder.hyperlinkLabel = (TextView)view.findViewById(R.id.hyperlink_label);
			holder.hyperlinkBookText = (TextView)view.findViewById(R.id.hyperlink_book_title);
			holder.hyperlinkImage = (ImageView)view.findViewById(R.id.item_image);

			bindHyperlink(holder, (HyperlinkAnnotation) model);
			
		}else if(type.equals("weblink")){
			holder.weblinkLabel = (TextView)view.findViewById(R.id.weblink_label);
			holder.weblinkUrl = (TextView)view.findViewById(R.id.weblink_url);

			bindWeblink(holder, (WebLinkAnnotation) model);
			
		}else if(type.equals("note")){
			NoteAnnotation note = (NoteAnnotation)model;
			holder.noteText = (ExpandableTextView)view.findViewById(R.id.txt_content);

			bindNote(holder, note);
			
		}else if(type.equals("highlight")){
			HighlightAnnotation highlight = (HighlightAnnotation)model;
			holder.highlightText = (TextView)view.findViewById(R.id.txt_content);

			bindHighlight(holder, highlight);
		}else if(type.equals("voice")){
			final AudioAnnotation voice = (AudioAnnotation)model;
			holder.voiceSeekBar = (SeekBar)view.findViewById(R.id.seekbar_voice_annotation);
			holder.durationText = (TextView)view.findViewById(R.id.sliderInfo);
			holder.voiceText = (TextView)view.findViewById(R.id.voiceAnnotationText);
			holder.downloadIcon = (ImageView)view.findViewById(R.id.img_voice_download);
			holder.playIcon = (ImageView)view.findViewById(R.id.voice_note_play_icon);
			holder.progressLayout = (RelativeLayout)view.findViewById(R.id.progressBarLayout);
			holder.downloadProgress = (ProgressButton)view.findViewById(R.id.progressBarListView);
			holder.progressLayout.setTag(voice.getAnnotationId());
			Log.d("JSLogs","populate Voice Annotation");
			
			bindVoice(holder,voice);
		}
	}
	/**
	 * Tabs and line breaks become spaces so the note shows as one run of text; a null noteText
	 * view skips binding.
	 */
	protected void bindNote(FeedViewHolder holder, NoteAnnotation model){
		if(holder.noteText!=null){
			String text = model.getNoteText().replaceAll("[\\t\\n\\r]", " ");

			holder.noteText.setText(text);
		}
	}
	
	/**
	 * Starts from yellow and switches only for the three known CSS classes; a null or unknown
	 * class stays yellow.
	 */
	protected void bindHighlight(FeedViewHolder holder, HighlightAnnotation model){
		holder.highlightText.setText(model.getSelectedText());
		int color = activity.getResources().getColor(R.color.op2_highlight_yellow);
		if(model.getCssClass()!=null){
			if(model.getCssClass().equals("op_highlightBlue"))
				color = activity.getResources().getColor(R.color.op2_highlight_blue);
			else if(model.getCssClass().equals("op_highlightGreen"))
				color = activity.getResources().getColor(R.color.op2_highlight_green);
			else if(model.getCssClass().equals("op_highlightPink"))
				color = activity.getResources().getColor(R.color.op2_highlight_pink);
		}
		
		holder.highlightColorView.setBackgroundColor(color);
	}
	/**
	 * Applies the download status first, then fills in timing. For a downloaded file it reads the
	 * length and restores a saved paused position. If this row's recording is the one playing, it
	 * shows the live position with the pause icon and an enabled seek bar, so a row bound during
	 * playback matches the player.
	 */
	protected void bindVoice(final FeedViewHolder holder, final AudioAnnotation voice) {
		Log.d("reader", "populatevoiceannotation");
		int downloadStatus = voice.getDownloadStatus();
	
		holder.handleDownloadStatus(downloadStatus);
		holder.voiceText.setText(voice.getLabel());
		holder.voiceSeekBar.setEnabled(false);
		
		if(downloadStatus == 3){ // downloaded
			MediaPlayer mPlayer = new MediaPlayer();
			try{
				int duration = 0;
				String path = StoragePaths.getInstance().getBookDir(ReaderState.currentBookId)+"/recordings/"+voice.getAnnotationId()+Constants.videoExtension;
				
				mPlayer.setDataSource(path);
				mPlayer.prepare();
				duration = (int)Math.round(mPlayer.getDuration()/1000.0);
				holder.voiceSeekBar.setMax(msToSeconds(mPlayer.getDuration())*1000);
				mPlayer.release();
				holder.downloadIcon.setVisibility(View.GONE);
				holder.downloadProgress.setVisibility(View.GONE);
				holder.progressLayout.setVisibility(View.GONE);
				
				if(voice.isPaused()){
					Log.d("reader","populateVoiceAnnotation, voiceModel isPaused");
					// Saved position is rounded to whole seconds, so 12,600 ms shows and seeks as
					// 13,000.
					int pPosition = msToSeconds(voice.getPlaybackPosition())*1000;
					showDuration(formatTime(pPosition)+"/"+formatTime(duration*1000), holder);
					holder.voiceSeekBar.setProgress(pPosition);
				}
				// Compares paths, not annotations, to decide whether the shared player holds this
				// row's recording.
				if(player !=null && player.isPlaying()&&path.equals(currentPath)){
					Log.d("reader","populateVoiceAnnotation, mPlayer isPlaying");
					final int pPosition = msToSeconds(player.getCurrentPosition())*1000;
					int time = msToSeconds(player.getDuration())*1000;
					showDuration(formatTime(pPosition)+"/"+formatTime(time), holder);
					holder.voiceSeekBar.setMax(time);
					holder.voiceSeekBar.setProgress(pPosition);
					holder.voiceSeekBar.setEnabled(true);
					holder.playIcon.setImageResource(R.drawable.op2_ic_feed_voice_pause_active);
				}
			}catch(Exception e){
				mPlayer.release();
				e.printStackTrace();
			}
		}else if(downloadStatus == 2){ // asset in progress
			// showAssetInProgress posts its own UI work, so this just schedules that call.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					holder.showAssetInProgress();
				}
			});
		}else if(downloadStatus == 1){ // download in progress
			holder.showDownloadingState();
		}else{
			showDuration(formatTime(0)+"/"+formatTime(0), holder);
		}
		
		// Reattached on every bind, so the click acts on the holder and annotation currently bound
		// to this row.
		holder.playIcon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				togglePlayback(holder, voice);
			}
		});
		
	}
	/**
	 * Same "mm:ss" formatting as the holder's copy, used for rows bound from this class.
	 */
	private String formatTime(int milliseconds){
		Locale locale = Locale.getDefault();
		if(AppUtils.getInstance().isRtl(activity))
			locale = new Locale("en");
		return String.format(locale, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds)-
		TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)) ,
		TimeUnit.MILLISECONDS.toSeconds(milliseconds) - 
		TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
	}
	private void showDuration(final String time, final FeedViewHolder holder){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				holder.durationText.setVisibility(View.VISIBLE);
				holder.durationText.setText(time);
			}});
	}
	
	/**
	 * Builds HTML with the creator in bold black, followed in grey by the "created a" string and
	 * the type label, and parses it into a Spanned.
	 */
	protected Spanned buildCreatedByText(String createdBy, String type){
		String creator = createdBy;
		
		String have = activity.getResources().getString(R.string.op2_FEEDS_CREATED_A);
		String createdText = null;
		int greyColor = activity.getResources().getColor(R.color.op2_dark_grey);
		int blackColor = activity.getResources().getColor(R.color.op2_black_grey);
		String typeLabel = getTypeLabel(type);

		if(type.equals("hyperlink"))
			typeLabel = activity.getResources().getString(R.string.op2_FEEDS_HYPERLINK);
		
		createdText = "<b><font COLOR="+blackColor+">"+creator+" </font></b><font COLOR="+greyColor+">"+have+" "+typeLabel+"</font>";
		return Html.fromHtml(createdText);
	}
	
	/**
	 * Loads the linked book's cover. It underlines the chapter title by OR-ing the flag into the
	 * existing paint flags, so other flags stay set.
	 */
	protected void bindHyperlink(FeedViewHolder holder, HyperlinkAnnotation model){
		holder.hyperlinkLabel.setText(model.getLabel());
		holder.hyperlinkBookText.setText(model.getLinkedBookTitle());
		holder.hyperlinkImage.setImageDrawable(loadCover(model.getLinkedBookId()));
		if(holder.hyperlinkChapterText!=null){
			holder.hyperlinkChapterText.setPaintFlags(holder.hyperlinkChapterText.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
			holder.hyperlinkChapterText.setText(model.getLinkedChapterTitle());
		}
	}
	
	protected void bindWeblink(FeedViewHolder holder, WebLinkAnnotation model){
		holder.weblinkLabel.setText(model.getLabel());
		holder.weblinkUrl.setText(model.getUrl());
	}
	
	
	/**
	 * Returns the value cached through isHighlighted when present. Otherwise it is true if the
	 * groups array holds bookId; that path returns without caching. It then looks for the first
	 * bookshelf group whose owner list has an owner whose "id" equals selectedPath. The result is
	 * whether the groups array holds that group's id, cached on the annotation. With no such
	 * group, false is cached.
	 */
	protected Boolean isTeacherAuthored(JSONArray jsonArray, Annotation annotation){
		if(annotation.isHighlighted()!=null){
			return annotation.isHighlighted();
		}
		Boolean teacher = false;
		teacher = containsString(jsonArray, bookId);
		if(teacher)
			return teacher;
		for(int i=0; i < bookshelfItems.size(); i++) {
			Group group = bookshelfItems.get(i);
			JSONArray owners = group.getOwners();
			for(int ownerIndex = 0 ; ownerIndex <owners.length(); ownerIndex++){
				String userId="";
				try {
					// An owner entry without a readable "id" is logged and skipped, and the scan
					// continues.
					userId = owners.getJSONObject(ownerIndex).getString("id");
					
					if(userId.equals(ReaderState.selectedPath))
					{
						teacher = containsString(jsonArray,group.getId());
						annotation.setHighlighted(teacher);
						return teacher;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		
		annotation.setHighlighted(teacher);
		return teacher;
	}
	
	/**
	 * Returns true at the first element whose string equals id. An empty array, or no match,
	 * returns false.
	 */
	protected Boolean containsString(JSONArray jsonArray, String id){
		Boolean contains=false;
		String str="";
		for(int j = 0; j < jsonArray.length(); j++) {
			try {
				str = jsonArray.getString(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    if(str.equals(id))
		    {
		    	return true;
		    }
		}
		
		return contains;
	}

	/**
	 * Reacts only to user drags while a player exists. It rounds to the nearest second (4,700
	 * becomes 5,000), seeks there and snaps the bar. The programmatic setProgress calls back with
	 * fromUser false, which is ignored.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		//seekto in miliseconds
		if(player!=null){
			if(fromUser){
				Log.d("JSLogs","onProgressChanged");
				int time = 1000*(int)Math.round(progress/1000.0);
				player.seekTo(time);
				seekBar.setProgress(time);
			}
		}			
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	/**
	 * Setting the field to null lets startProgressTimer schedule a fresh timer later.
	 */
	public void cancelProgressTimer(){
		if(progressTimer!=null){
			progressTimer.cancel();
			progressTimer=null;
		}	
	}
	
	/**
	 * Requires a non-null player; togglePlayback calls it only then. Same recording playing: it
	 * saves the position, pauses and publishes "pausePlayback". Same recording not playing: it
	 * clears the pause state and restarts ticks. Different recording: it marks the old annotation
	 * paused at its position and notifies its row, then loads the new one.
	 */
	private void updatePlayback(FeedViewHolder holder, AudioAnnotation model) {
		String path = StoragePaths.getInstance().getBookDir(ReaderState.currentBookId)+"/recordings/"+model.getAnnotationId()+Constants.videoExtension;

		Log.d("reader", ""+path.equals(currentPath)+"createPlayer:path"+player.isPlaying());
		
		if(path.equals(currentPath)&&player.isPlaying()){	
			Log.d("reader", ""+player.getCurrentPosition()+"pause status saved");
			voiceModel.setPaused(true);
			voiceModel.setPlaybackPosition(player.getCurrentPosition());

			// Uses the stored holder of the playing row, not the clicked one; in this branch they
			// show the same recording.
			this.holder.voiceSeekBar.setEnabled(false);
			player.pause();
			voiceModel.publish("pausePlayback", "");
			Log.d("reader","player paused");

		}else if(path.equals(currentPath)){ //if player not playing
			Log.d("reader","if player is not playing");
			voiceModel.setPaused(false);
			voiceModel.setPlaybackPosition(0);
			startProgressTimer(msToSeconds(player.getDuration())*1000);
		}else if(!path.equals(currentPath)){ //a different recording is loaded
			Log.d("reader","if path doesnot match ");
			voiceModel.setPaused(true);
			Log.d("JSLogs","Media Player:"+player.getCurrentPosition());
			if(player!=null){
				voiceModel.setPlaybackPosition(player.getCurrentPosition());
			}
			voiceModel.publish("pausePlayback", "");
			createPlayer(holder, model);
		}
	}
	private int msToSeconds(int progress) {
		return(int) Math.round(progress/1000.0);
	}
	/**
	 * Does nothing if a timer exists. Otherwise it publishes "playingStatusChanged" right away and
	 * then every 1,000 ms on the timer's thread. The payload holds the position rounded to whole
	 * seconds, or 0 when not playing, plus the total formatted once up front.
	 */
	private void startProgressTimer(final int time){
		
		if(progressTimer==null){
			progressTimer = new Timer();
			final String duration = formatTime(time);
			progressTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					int progress=0;
					if(player!=null){
						if(player.isPlaying())
							progress = msToSeconds(player.getCurrentPosition())*1000;
					}
					JSONObject playbackInfo = new JSONObject();
					try {
						playbackInfo.put("progress", progress);
						playbackInfo.put("totalDuration", duration);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					voiceModel.publish("playingStatusChanged",playbackInfo);
				}
		    }, 0, 1000);
		}
	}
	/**
	 * Records the model, path and holder before loading, publishes "startPlayback" and registers
	 * the seek listener, then releases any old player. It prepares the new one synchronously and
	 * starts the tick timer. A paused model resumes at its saved position rounded to the second.
	 * An exception is only printed, and by then the state fields already point at the new
	 * recording.
	 */
	private void createPlayer(final FeedViewHolder holder,final AudioAnnotation model) {
		try{
			String path = StoragePaths.getInstance().getBookDir(ReaderState.currentBookId)+"/recordings/"+model.getAnnotationId()+Constants.videoExtension;
			Log.d("reader","createPlayer:path"+path);
			Log.d("reader","createPlayer:previous"+currentPath);

			voiceModel = model;
			currentPath = path;
			FeedAnnotationPopulator.this.holder = holder;
			model.publish("startPlayback", "");
			holder.voiceSeekBar.setOnSeekBarChangeListener(this);
			if(player!=null){
				player.release();
			player = null;
			}
			
			player = new MediaPlayer();
			player.setDataSource(path);
			
			player.setLooping(false); // Set looping
			player.prepare();
			startProgressTimer((int) (1000*Math.round(player.getDuration()/1000.0)));
			if(model.isPaused()){
				player.seekTo(msToSeconds(model.getPlaybackPosition())*1000);
				model.setPaused(false);
				model.setPlaybackPosition(player.getCurrentPosition());
				Log.d("reader","createPlayer:seekTo");
	
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {
					handlePlaybackCompleted();
				}
			});
			
			player.start();
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the UI thread. pauseIfActive saves the position and stops ticks, then the player is
	 * released and set to null, so the next click builds a new one.
	 */
	public void stopPlayer(){
		
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				FeedAnnotationPopulator.this.pauseIfActive();
				if(player!=null){
					player.reset();
					player.stop();
					player.release();
					player=null;
				}
			}
		});
		
	}
	
	/**
	 * Acts only after some row has started playback; it saves the paused position without
	 * publishing an event. The timer is cancelled in every case.
	 */
	public void pauseIfActive(){
		if(holder!=null){
			voiceModel.setPaused(true);
			if(player!=null)
			try{
				voiceModel.setPlaybackPosition(player.getCurrentPosition());
				player.pause();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		cancelProgressTimer();
	}
	
	/**
	 * Acts only on the loaded voice annotation: on pauses it, and off stops and releases the
	 * player. holder and voiceModel are set together in createPlayer, so voiceModel is non-null
	 * here.
	 */
	public void onAnnotationToggled(Annotation model, boolean on) {
		if(holder!=null){
			if(model.getType().equals("voice")){
				if(voiceModel.getAnnotationId().equals(model.getAnnotationId())&& on){
					pause();
				}else if(voiceModel.getAnnotationId().equals(model.getAnnotationId())&& !on){
					cancelProgressTimer();
					stopPlayer();
				}
			}
		}
	}
	
	/**
	 * Unlike pauseIfActive, publishes "pausePlayback" so the observing row switches back to the
	 * play icon and disables its seek bar.
	 */
	public void pause(){
		if(voiceModel!=null){
			voiceModel.setPaused(true);
			voiceModel.publish("pausePlayback", "");
			if(player!=null){
				try{
					voiceModel.setPlaybackPosition(player.getCurrentPosition());
					player.pause();
					cancelProgressTimer();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
}
