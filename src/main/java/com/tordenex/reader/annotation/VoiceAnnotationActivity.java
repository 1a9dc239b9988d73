/*
 * Records, plays back and saves a voice annotation, on top of a parent annotation screen that
 * supplies the mode string (create, edit, preview, readOnly), the loaded annotation JSON, groups,
 * the dirty flag and an annotations mediator. Recording uses MediaRecorder to write an MPEG-4/AAC
 * file, capped at 180000 ms, into the book's recordings folder. Create mode writes straight to the
 * final path; edit mode writes to a temp path that is moved over the final file on save. findViews
 * prepares a MediaPlayer for whichever file is current, and one shared java.util.Timer advances
 * the active seek bar and timer text each second. The recording's download state (0–3) arrives as
 * Observer updates from the mediator's AudioAnnotation and drives which play and download buttons
 * are usable.
 */
package com.tordenex.reader.annotation;

import app.util.Constants;
import app.util.PermissionHelper;
import app.util.StoragePaths;

import app.events.NamedPayload;

import com.taldatra.util.AppUtils;
import com.taldatra.openpage.R;
import com.tordenex.main.ReaderState;
import com.tordenex.reader.annotation.model.AudioAnnotation;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceAnnotationActivity extends AnnotationActivity implements android.media.MediaRecorder.OnInfoListener, SeekBar.OnSeekBarChangeListener, Observer {

    /**
     * Released and recreated for every recording, and released again in onDestroy.
     */
    private MediaRecorder recorder;
    /**
     * Null until findViews prepares a file, and set back to null when preparing fails.
     */
    private MediaPlayer player;

    /**
     * Written into the "audioId" key; it is replaced with a fresh UUID only when a temp recording
     * is moved over the final file.
     */
    private String audioId;
    private String annotationId;
    /**
     * Final recording path, always built as recordingsDir + annotationId +
     * Constants.videoExtension.
     */
    private String voiceFilePath;
    /**
     * Starts empty so deleteTempFile does nothing until enterEditMode or loadAnnotationData
     * assigns a random temp name.
     */
    private String tempFilePath = "";
    private String recordingsDir;
    /**
     * Label as loaded from the annotation; getGroupIds and onEditDone compare the edited label
     * against it to detect changes.
     */
    private String originalLabel;

    private ImageButton btnRecord;
    private ImageButton btnPreviewPlay;
    private ImageButton btnPreviewStop;
    private ImageButton btnPreviewDownload;
    private ImageButton btnPreviewDownloading;
    private ImageButton btnPreviewDownloadQueued;
    private ImageButton btnEditDownload;
    private ImageButton btnEditDownloading;
    private ImageButton btnEditDownloadQueued;
    private ImageButton btnEditPlay;
    private ImageButton btnEditStop;

    private SeekBar editSeekBar;
    private SeekBar previewSeekBar;
    private EditText editLabel;
    private TextView editTimer;
    private TextView labelView;
    private TextView previewTimer;
    private RelativeLayout voiceLayout;

    /**
     * Shared by the preview and edit tickers; the start methods schedule only when this is null,
     * so onEditClicked must cancel and null it before a new ticker can run.
     */
    private Timer timer = null;

    /**
     * Set to 1 while recording and 2 after a pause, 0 otherwise; stop and seek handling branch on
     * it.
     */
    private int playState = 0;
    /**
     * Player length rounded to whole seconds and capped at 180.
     */
    private int durationSeconds = 0;
    /**
     * Playback position in milliseconds that play resumes from.
     */
    private int playPosition = 0;
    /**
     * Mirrors the AudioAnnotation download status, 0 to 3, as handled in updateDownloadUi.
     */
    private int downloadState = 0;

    /**
     * Must be true, together with a non-empty label, before getGroupIds enables the save button.
     */
    private Boolean hasRecording = false;
    /**
     * True once an edit-mode recording has started into the temp file; findViews then plays the
     * temp file, and save moves it into place.
     */
    private Boolean recordedNew = false;

    private PermissionHelper permissionRequest;
    /**
     * Requested with request code 22, the same code onRequestPermissionsResult matches.
     */
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};

    @Override
    public void loadAnnotation(final String json) {
        // May be called off the main thread, so parsing, which touches views, is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                parseAnnotation(json);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Runs before super.onCreate so the title-less window request and the layout are in
            // place before the parent's setup; Android requires window features to be requested
            // before content is set.
            bindClickListeners();
            super.onCreate(savedInstanceState);
            // Create and edit advance the view flipper to its next child; other modes keep the
            // first.
            if (mode.equals("create") || mode.equals("edit")) {
                viewFlipper.showNext();
            }
            // mkdir creates only the final "recordings" level, so it depends on the book directory
            // already existing.
            recordingsDir = StoragePaths.getInstance().getBookDir(ReaderState.currentBookId) + "/recordings/";
            File recordingDirObject = new File(recordingsDir);

            if (!recordingDirObject.exists()) {
                recordingDirObject.mkdir();
            }
            findPreviewViews();
            resetControls();
            // Outside create, an existing recording can change download state, so the activity
            // starts observing it.
            if(!currentMode.equals("create")){
                onShareClicked();
            }
        } catch (Exception e) {
            // Any failure during setup closes the screen instead of leaving it half built.
            e.printStackTrace();
            finish();
        }

    }

    @Override
    public void update(Observable o, Object arg) {
        // Only payloads named "downloadStatusChanged" are acted on, with the payload unboxed as
        // the new status int.
        NamedPayload np = (NamedPayload) arg;

        if (np.name.equals("downloadStatusChanged")) {
            int state = (int) np.payload;
            // updateDownloadUi posts to the UI thread, so notifications from any thread are fine
            // here.
            updateDownloadUi(state);
        }
    }

    private void onShareClicked() {
        // Registers this activity as Observer of the mediator's AudioAnnotation for annotationId;
        // with no such annotation nothing is registered. unobserveAnnotation undoes this.
        AudioAnnotation audioAnnotation = (AudioAnnotation) annotationsMediator.getAnnotation(annotationId);
        if (audioAnnotation != null) {
            audioAnnotation.addObserver(this);
        }

    }

    private void bindClickListeners() {
        // Only sets a title-less window and the layout; click listeners are bound in
        // bindPreviewListeners and bindEditListeners.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.op2_annotation_voice);
    }

    private void initMediator() {

        // Builds a request with id, bookId, download url, an empty fileId and type "voice" and
        // hands its string form to the mediator's removeAnnotation; the queued and downloading
        // buttons trigger it.
        AudioAnnotation audioAnnotation = (AudioAnnotation) annotationsMediator.getAnnotation(annotationId);
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("id", annotationId);
            json.put("bookId", ReaderState.currentBookId);
            json.put("url", audioAnnotation.getDownloadUrl());
            json.put("fileId", "");
            json.put("type", "voice");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        annotationsMediator.removeAnnotation(json.toString());


    }

    @Override
    public void enterPreviewMode() {
        // After the parent switches views, fields, label and download UI are reloaded from the
        // annotation JSON.
        super.enterPreviewMode();
        loadAnnotationData();
    }

    private void findViews() {
        try {
            // Plays the temp recording when one was made in this edit, otherwise the saved file.
            // On error the player is released and left null.
            String filePath = (recordedNew) ? tempFilePath : voiceFilePath;
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            player.setDataSource(filePath);
            player.setLooping(false);
            player.prepare();
            // Example: getDuration 2499 ms gives 2.499, rounded to 2 s; 200000 ms gives 200, then
            // capped to 180.
            durationSeconds = (int) Math.round(player.getDuration() / 1000.0);
            durationSeconds = (durationSeconds > 180 ? 180 : durationSeconds);

            // The zeroed "elapsed/total" text goes to the edit timer in create/edit and to the
            // preview timer otherwise.
            if (mode.equals("create") || mode.equals("edit")) {
                setEditTimerText(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
            } else {
                setPreviewTimerText(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
            }

            // Reaching the end returns the controls and position to the start through
            // resetPlayback.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    resetPlayback(); // reset the playTime to initial and remove the timer
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (player != null) {
                player.release();
                player = null;
            }
        }

    }

    @Override
    public void enterReadOnlyMode() {
        // Read-only keeps the label field and record button disabled before loading the
        // annotation's data.
        super.enterReadOnlyMode();
        editLabel.setEnabled(false);
        disableView(btnRecord);
        loadAnnotationData();
    }

    public void onEditClicked() {
        // Cancels and drops the shared ticker; calling it with no ticker running is harmless, and
        // many reset paths rely on that.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void findEditViews() {
        super.findEditViews();

        btnEditPlay = (ImageButton) findViewById(R.id.btn_play_edt);
        editSeekBar = (SeekBar) findViewById(R.id.seekbar_voice_annotation_edt);
        editTimer = (TextView) findViewById(R.id.txt_timer_edt);
        btnEditStop = (ImageButton) findViewById(R.id.btn_stop_edt);
        // Stays disabled until showNextPage starts playback in edit or create.
        editSeekBar.setEnabled(false);
        editLabel = (EditText) findViewById(R.id.edt_voice_annotation);

        btnEditDownload = (ImageButton) findViewById(R.id.btn_download_edt);
        btnEditDownloading = (ImageButton) findViewById(R.id.btn_downloading_edt);
        btnEditDownloadQueued = (ImageButton) findViewById(R.id.btn_downloadInQueue_edt);
        bindEditListeners();

    }

    @Override
    public void handleBack() {
        // Adds nothing to the parent's back handling.
        super.handleBack();
    }

    @Override
    public void onSaveClicked() {
        // Stops observing first, so a download update cannot redraw the screen while saving.
        unobserveAnnotation();

        try {
            // Edit mode updates the existing annotation in place; create returns the new
            // annotation JSON in a result intent.
            if (mode.equals("edit")) {
                hideKeyboard();
                try {
                    // Must run before buildAnnotationJson because moving a temp recording replaces
                    // audioId, which the JSON carries.
                    moveTempToFinal();
                    String json = buildAnnotationJson();
                    sendUpdate("voice", new JSONObject(json));
                    recordedNew = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Writes the edited fields into the loaded annotation and switches to preview,
                // which reloads from it.
                saveAndCommit();

            } else {
                Intent i = new Intent();
                i.putExtra("actionType", "save");
                try{
                    i.putExtra("data", buildAnnotationJson());
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // createPreview decides whether the result is handled on this screen or the
                // activity finishes with it.
                if (createPreview) {
                    handleResult(i);
                } else {
                    finishWithResult(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEditDone() {
        super.onEditDone();

        // Trimmed, so a label of only spaces counts as empty below.
        String label = editLabel.getText().toString().trim();

        if (mode.equals("edit")) {
            // Example: original "Intro", label still "Intro", no new recording and not dirty, so
            // edits are reverted without asking; any change prompts confirmDiscard.
            if (originalLabel.equals(label) && !recordedNew && !dirty) {
                revertEdits();
            } else {
                confirmDiscard();
            }

        } else if (mode.equals("create")) {
            // In create, a non-empty label asks before discarding; an empty one just cancels.
            if (!editLabel.getText().toString().trim().equals("")) {
                confirmDiscard();
            } else {
                cancelAndFinish();
            }
        }

    }

    @Override
    public void onDeleteClicked() {
        // Drops the observer and any temp recording before the parent performs the delete.
        unobserveAnnotation();
        deleteTempFile();
        super.onDeleteClicked();
    }

    @Override
    public void startCreate() {
        super.startCreate();
        // Fresh ids for a new annotation; the final file name is derived from annotationId.
        annotationId = UUID.randomUUID().toString();
        audioId = UUID.randomUUID().toString();
        voiceFilePath = recordingsDir + annotationId + Constants.videoExtension;
        setEditTimerText(getString(R.string.op2_ANNOTATION_VOICE_START_TIME) +" / " + getString(R.string.op2_ANNOTATION_VOICE_TOTAL_RECORDING_TIME));
        // Play and stop stay disabled until a recording exists.
        disableView(btnEditPlay);
        disableView(btnEditStop);
        updateHeaderViews();
    }

    @Override
    public void enterEditMode() {
        super.enterEditMode();
        // Edit always starts from an existing recording, so save can be enabled by a label change
        // alone.
        hasRecording = true;

        try {
            // Only missing values are read from the annotation, keeping any set earlier by
            // loadAnnotationData or this screen.
            if (annotationId == null){
                annotationId = annotation.getString("id");
            }

            if (audioId == null){
                audioId = annotation.getString("audioId");
            }

            // An empty original label is treated as missing and re-read.
            if (originalLabel == null || originalLabel.equals("")){
                originalLabel = annotation.getString("label");
            }

            if (voiceFilePath == null || voiceFilePath.equals("")){
                voiceFilePath = recordingsDir + annotationId + Constants.videoExtension;
            }

            // A random temp name keeps a new recording apart from the final file until save.
            if (tempFilePath == null || tempFilePath.equals("")){
                String uid = UUID.randomUUID().toString();
                tempFilePath = recordingsDir + uid + Constants.videoExtension;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (originalLabel != null){
            editLabel.setText(originalLabel);
            // Places the cursor after the existing label text.
            editLabel.setSelection(originalLabel.length());
        }
        voiceLayout.setBackgroundColor(getResources().getColor(R.color.op2_white));

        // Resets an already prepared player to the start and zeroes the edit timer text.
        if (player != null) {
            setEditTimerText(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
            playState = 0;
            playPosition = 0;
            resetPlayback();
            if (player.isPlaying()) {
                player.pause();
            }
        }
        disableView(btnEditStop);
        enableView(btnRecord);

        // Reads the current download status and redraws the edit download buttons for it.
        downloadState = confirmDelete();
        updateDownloadUi(downloadState);
    }

   @Override
   protected void setModeState(String mode){
       // Example: create mode gets titleEditText with the common voice-annotation title; edit gets
       // the edit title; readOnly always gets the common title.
       TextView titleTxt= mode.equals("edit") || mode.equals("create")?titleEditText:titleText;
       String titleString=getString(mode.equals("edit")? R.string.op2_ANNOTATION_VOICE_EDIT:R.string.op2_COMMON_VOICE_ANNOTATION);
       titleString=readOnly ? getString(R.string.op2_COMMON_VOICE_ANNOTATION):titleString;
       titleTxt.setText(titleString);
    }

    public void parseAnnotation(final String json) {
        // Parent parses the JSON; the dirty flag is cleared because freshly loaded data has no
        // edits.
        super.loadAnnotation(json);
        dirty = false;
        loadAnnotationData();
    }

    private void deleteRecordingFile(String filePath) {
        File file = new File(filePath);
        // The result of delete is ignored, so a missing file is not an error.
        file.delete();
    }

    private void deleteTempFile() {
        // An empty path means no temp name was assigned yet, so nothing is deleted.
        if (!tempFilePath.equals("")) {
            File file = new File(tempFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void revertEdits() {
        // Cleared before findViews so the player is rebuilt from the saved file, not the discarded
        // temp file.
        recordedNew = false;
        unobserveAnnotation();
        deleteTempFile();
        super.revertEdits();
        findViews();
    }

    @Override
    protected void onPause() {
        // Only active playback is stopped; a stopped player is rebuilt by findViews so play works
        // on return.
        if (player != null && player.isPlaying()) {
            player.stop();
            resetPlayback();
            findViews();
        }
        super.onPause();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act; the setProgress call below fires this again with fromUser false,
        // which is ignored.
        if (player != null && fromUser) {
            // Snaps to whole seconds, e.g. 2600 gives 3000 and 2400 gives 2000.
            progress = (int) Math.round(progress / 1000.0) * 1000;
            player.seekTo(progress);
            seekBar.setProgress(progress);
            playPosition = progress;
            // Dragging resumes playback unless it was paused by the user.
            if (playState != 2 && !player.isPlaying()) {
                player.start();
            }
        }
    }

    public void onInfo(MediaRecorder mr, int what, int extra) {
        // The recorder's 180000 ms limit stops recording the same way the stop button does.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            onRecordingLimitReached();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {

        switch (requestCode) {
            // Code 22 is the one passed to PermissionHelper in onClick.
            case 22:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showToast(this, getString(R.string.op2_ANNOTATION_VOICE_MICROPHONE_PERMISSION_DENIED), Toast.LENGTH_SHORT);
                    AppUtils.showToast(this, getResources().getString(R.string.op2_ANNOTATION_VOICE_MICROPHONE_SETTING_MSG), Toast.LENGTH_SHORT);
                    // On denial, create abandons the new annotation and edit reverts and finishes
                    // saving; granting does nothing here, so the user taps record again.
                    if (mode.equals("create")) {
                        cancelAndFinish();

                    } else if (mode.equals("edit")) {
                        revertEdits();
                        onSaveDone();
                    }
                }
                break;
        }
    }

    private void startRecordingToFile(String filePath) {

        disableView(btnEditPlay);
        enableView(btnEditStop);
        disableView(btnRecord);

        try {

            // A previous recorder is released before a new one is made.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            recorder = new MediaRecorder();
            // Matches setMaxDuration, so the edit ticker can count up to 3:00.
            editSeekBar.setMax(180000);
            editSeekBar.setProgress(0);
            // Source, output format, encoder, output file, prepare, then start is the order
            // MediaRecorder's state machine accepts.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            recorder.setMaxDuration(180000);
            recorder.setOnInfoListener(this);
            recorder.prepare();
            recorder.start();
            startEditTimer(180000);

        } catch (IllegalStateException e) {
            // Failures are only logged; playState is still set to 1 below, so stop goes through
            // stopRecording.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        playState = 1;
    }

    private int confirmDelete() {
        // Returns 0 when the mediator holds no AudioAnnotation for annotationId; otherwise its
        // status, also stored in downloadState.
        int cdownloadState = 0;
        AudioAnnotation audioAnnotation = (AudioAnnotation) annotationsMediator.getAnnotation(annotationId);
        if (audioAnnotation != null) {
            cdownloadState = audioAnnotation.getDownloadStatus();
            downloadState = cdownloadState;
        }
        return cdownloadState;
    }

    private String formatTime(int millis) {
        // In right-to-left layouts the English locale is used, so the digits are not formatted
        // with the device locale.
        Locale locale = Locale.getDefault();
        if(AppUtils.getInstance().isRtl(this)) {
            locale = new Locale("en");
        }

        // Minutes within the hour and seconds within the minute; hours are dropped. Example:
        // 185000 ms gives 3 min and 185−180 = 5 s, "03:05"; 3725000 ms gives 62−60 = 2 min,
        // "02:05".
        return String.format(locale, "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    private void startPreviewTimer(int time) {
        // Does nothing while a ticker exists, so onEditClicked must run before restarting.
        if (timer == null) {
            timer = new Timer();
            final String totalDuration = formatTime(time);
            timer.schedule(new TimerTask() {

                @Override
                public void run() {

                    // Runs on the timer thread at 0 delay and every 1000 ms, advancing the seek
                    // bar by one second rather than reading the player's position.
                    int pos = previewSeekBar.getProgress();
                    pos += 1000;
                    // Ticks that would pass the seek bar max are skipped, so progress stops at the
                    // total.
                    if (pos <= previewSeekBar.getMax()) {
                        previewSeekBar.setProgress(pos);
                        int updatePos = (int) Math.ceil(pos / 1000.0) * 1000;
                        String currentPos = formatTime(updatePos);
                        setPreviewTimerText(currentPos + "/" + totalDuration);
                    }
                }
            }, 0, 1000);
        }

    }

    private void setPreviewTimerText(final String text) {
        // Posted to the UI thread because the timer thread calls it; it also makes the preview
        // timer visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewTimer.setVisibility(View.VISIBLE);
                previewTimer.setText(text);

            }
        });

    }

    /**
     * Used both for recording (total 180000 ms) and for edit playback (total equal to the clip
     * length).
     */
    private void startEditTimer(int time) {
        if (timer == null) {
            timer = new Timer();
            final String totalDuration = formatTime(time);
            timer.schedule(new TimerTask() {

                @Override
                public void run() {

                    int pos = editSeekBar.getProgress();
                    pos += 1000;

                    // Example: max 180000 and progress 179000 lets one more tick to 180000, shown
                    // as "03:00 / 03:00".
                    if (pos <= editSeekBar.getMax()) {
                        editSeekBar.setProgress(pos);
                        int updatePos = (int) Math.ceil(pos / 1000.0) * 1000;
                        String currentPos = formatTime(updatePos);
                        setEditTimerText(currentPos + " / " + totalDuration);
                    }

                }
            }, 0, 1000);
        }
    }

    private void setEditTimerText(final String text) {
        // Posted to the UI thread because the timer thread calls it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                editTimer.setText(text);
            }
        });
    }

    private void startRecording() {
        editSeekBar.setEnabled(false);
        // Create records over the final file directly; edit records into the temp file and flags
        // recordedNew so the saved file stays untouched until save.
        if (this.mode.equals("create")) {
            deleteRecordingFile(voiceFilePath);
            startRecordingToFile(voiceFilePath);

        } else if (this.mode.equals("edit")) {
            recordedNew = true;
            deleteRecordingFile(tempFilePath);
            startRecordingToFile(tempFilePath);
        }
    }

    private void stopRecordingOrPlayback() {
        // playState 1 means recording; otherwise playback is stopped and a fresh player prepared,
        // since a stopped MediaPlayer cannot start again.
        if (playState == 1) {
            stopRecording();
            // Rechecks whether save may be enabled now that recording ended.
            getGroupIds();

        } else {
            player.stop();
            resetPlayback(); // reset the playTime
            findViews();
        }
    }

    private void onRecordingLimitReached() {
        stopRecording();
    }

    private void stopRecording() {
        // The ticker is cancelled first so no tick moves the seek bar after it is zeroed.
        onEditClicked();
        editSeekBar.setProgress(0);
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, such
            // as stopping right after starting; it is logged here.
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        playState = 0;
        disableView(btnEditStop);
        enableView(btnEditPlay);
        updateHeaderViews();
        // Prepares the newly written file (the temp file in edit), which also sets
        // durationSeconds.
        findViews();
        hasRecording = true;
        getGroupIds();
    }

    private void updateDownloadUi(final Integer state) {
        // Runs on the UI thread. 0 not downloaded, 1 queued, 2 downloading: play, record and stop
        // are disabled and the matching download button shown; 3 downloaded: play enabled and all
        // download buttons hidden. Other values change nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (state) {
                    case 0:
                        downloadState = 0;
                        disableView(btnPreviewPlay);
                        disableView(btnEditPlay);
                        disableView(btnRecord);
                        disableView(btnPreviewStop);
                        disableView(btnEditStop);
                        // Only edit, preview and readOnly swap download buttons; create only gets
                        // the control changes.
                        if (mode.equals("edit")) {
                            btnEditDownloadQueued.setVisibility(View.GONE);
                            btnEditDownloading.setVisibility(View.GONE);
                            btnEditDownload.setVisibility(View.VISIBLE);
                        } else if (mode.equals("preview")||mode.equals("readOnly")) {
                            btnPreviewDownloadQueued.setVisibility(View.GONE);
                            btnPreviewDownloading.setVisibility(View.GONE);
                            btnPreviewDownload.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        downloadState = 1;

                        disableView(btnPreviewPlay);
                        disableView(btnEditPlay);
                        disableView(btnRecord);
                        disableView(btnPreviewStop);
                        disableView(btnEditStop);
                        if (mode.equals("edit")) {
                            btnEditDownload.setVisibility(View.GONE);
                            btnEditDownloadQueued.setVisibility(View.VISIBLE);
                        } else if (mode.equals("preview")||mode.equals("readOnly")) {
                            btnPreviewDownload.setVisibility(View.GONE);
                            btnPreviewDownloadQueued.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        disableView(btnPreviewPlay);
                        disableView(btnEditPlay);
                        disableView(btnRecord);
                        disableView(btnPreviewStop);
                        disableView(btnEditStop);
                        downloadState = 2;
                        if (mode.equals("edit")) {
                            btnEditDownload.setVisibility(View.GONE);
                            btnEditDownloadQueued.setVisibility(View.GONE);
                            btnEditDownloading.setVisibility(View.VISIBLE);
                        } else if (mode.equals("preview")||mode.equals("readOnly")) {
                            btnPreviewDownload.setVisibility(View.GONE);
                            btnPreviewDownloadQueued.setVisibility(View.GONE);
                            btnPreviewDownloading.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 3:
                        downloadState = 3;
                        // The player is prepared lazily once the file is available.
                        if (player == null)
                            findViews();
                        enableView(btnPreviewPlay);
                        enableView(btnEditPlay);
                        // Re-enables recording unless read-only.
                        updateHeaderViews();
                        if (mode.equals("edit")) {
                            btnEditDownloadQueued.setVisibility(View.GONE);
                            btnEditDownloading.setVisibility(View.GONE);
                            btnEditDownload.setVisibility(View.GONE);
                        } else if (mode.equals("preview")||mode.equals("readOnly")) {
                            btnPreviewDownloadQueued.setVisibility(View.GONE);
                            btnPreviewDownloading.setVisibility(View.GONE);
                            btnPreviewDownload.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        });
    }

    private void loadAnnotationData() {
        try {
            hasRecording = true;
            // Always re-reads id, audioId and label from the annotation and gives the temp file a
            // fresh random name; a missing key throws JSONException and skips the rest.
            annotationId = annotation.getString("id");
            voiceFilePath = recordingsDir + annotationId + Constants.videoExtension;
            audioId = annotation.getString("audioId");
            String uid = UUID.randomUUID().toString();
            tempFilePath = recordingsDir + uid + Constants.videoExtension;
            originalLabel = annotation.getString("label");
            labelView.setText(originalLabel);

            // Resets an already prepared player to the start and zeroes the preview timer text.
            if (player != null) {
                setPreviewTimerText(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
                playState = 0;
                playPosition = 0;
                resetPlayback();
                if (player.isPlaying()) {
                    player.pause();
                }

            }
            downloadState = confirmDelete();
            // Warns once per load when the recording is not on the device yet.
            if (downloadState == 0){
                AppUtils.showToast(this, getResources().getString(R.string.op2_VOICE_ANNOTATION_NOT_DOWNLOADED), Toast.LENGTH_LONG);
            }
            updateDownloadUi(downloadState);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void findPreviewViews() {
        btnPreviewPlay = (ImageButton) findViewById(R.id.btn_play);
        btnRecord = (ImageButton) findViewById(R.id.btn_record);
        previewSeekBar = (SeekBar) findViewById(R.id.seekbar_voice_annotation);
        previewTimer = (TextView) findViewById(R.id.txt_timer);
        btnPreviewStop = (ImageButton) findViewById(R.id.btn_stop);
        // Stays disabled until showNextPage starts playback in preview or read-only.
        previewSeekBar.setEnabled(false);
        labelView = (TextView) findViewById(R.id.txtLabel);

        btnPreviewDownload = (ImageButton) findViewById(R.id.btn_download);
        btnPreviewDownloading = (ImageButton) findViewById(R.id.btn_downloading);
        btnPreviewDownloadQueued = (ImageButton) findViewById(R.id.btn_downloadInQueue);
        voiceLayout = (RelativeLayout) findViewById(R.id.voiceAnnotation_edt);
        bindPreviewListeners();
    }

    private void resetControls() {
        // Parent setup first, then stop and save start disabled until there is something to stop
        // or save.
        setupViews();
        disableView(btnPreviewStop);
        disableView(saveButton);

    }

    // The record button stays disabled in read-only mode
    private void updateHeaderViews() {
        if (!readOnly) {
            enableView(btnRecord);
        }
    }

    /**
     * Toggles playback of the prepared player for the current mode: pausing stores the position
     * and cancels the ticker; resuming enables stop, seeks to the stored position and restarts the
     * ticker.
     */
    private void showNextPage() {
        if (mode.equals("edit") || mode.equals("create")) {
            editSeekBar.setEnabled(true);
            // The seek bar works in milliseconds, e.g. a 5 s clip gives max 5000.
            editSeekBar.setMax(durationSeconds * 1000);
            if (player.isPlaying()) {
                btnEditPlay.setImageResource(R.drawable.op2_ic_play_voice);
                player.pause();
                playState = 2; //Paused
                playPosition = player.getCurrentPosition();
                // The ticker is cancelled, not reset, so on resume it continues from the seek
                // bar's current progress.
                onEditClicked();
            } else {
                enableView(btnEditStop);
                // Recording is blocked while playback runs in edit mode.
                disableView(btnRecord);
                btnEditPlay.setImageResource(R.drawable.op2_ic_pause_voice);
                player.start();
                player.seekTo(playPosition);
                startEditTimer(durationSeconds * 1000);
            }

        } else if (mode.equals("preview")||mode.equals("readOnly")) {
            previewSeekBar.setEnabled(true);
            previewSeekBar.setMax(durationSeconds * 1000);

            if (player.isPlaying()) {
                btnPreviewPlay.setImageResource(R.drawable.op2_ic_play_voice);
                player.pause();
                playState = 2; //Paused
                playPosition = player.getCurrentPosition();
                onEditClicked();
            } else {
                enableView(btnPreviewStop);
                player.seekTo(playPosition);
                btnPreviewPlay.setImageResource(R.drawable.op2_ic_pause_voice);
                player.start();
                startPreviewTimer(durationSeconds * 1000);
            }

        }
    }

    private void moveTempToFinal() {

        File srcFile = new File(tempFilePath);
        // A temp file exists only after recording in this edit; otherwise the final file and
        // audioId are left as they are.
        if (srcFile.exists()) {
            File destFile = new File(voiceFilePath);

            if (destFile.exists()) {
                // Removes the old final file so the rename onto its path can take its place.
                destFile.delete();
            }
            srcFile.renameTo(new File(voiceFilePath));

            //new id for audio filename
            audioId = UUID.randomUUID().toString();
        }
    }

    private String buildAnnotationJson() {
        // Label is sent untrimmed; size is always 0 and groups come from the parent.
        String label = editLabel.getText().toString();
        JSONObject annotJson = new JSONObject();

        try {
            annotJson.put("audioId", audioId);
            annotJson.put("length", durationSeconds);
            annotJson.put("size", 0);
            annotJson.put("label", label);
            annotJson.put("groups", groups);
            annotJson.put("id", annotationId);
            annotJson.put("type", "voice");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return annotJson.toString();
    }

    private void unobserveAnnotation() {
        // Inverse of onShareClicked; with no AudioAnnotation for annotationId nothing happens.
        AudioAnnotation audioAnnotation = (AudioAnnotation) annotationsMediator.getAnnotation(annotationId);
        if (audioAnnotation != null) {
            audioAnnotation.deleteObserver(this);
        }
    }

    private void saveFieldsToJson() {
        // Writes the edited values into the loaded annotation in place, without a "type" key, so
        // loadAnnotationData reads them back when preview starts.
        String label = editLabel.getText().toString();
        try {
            annotation.put("audioId", audioId);
            annotation.put("length", durationSeconds);
            annotation.put("size", 0);
            annotation.put("label", label);
            annotation.put("groups", groups);
            annotation.put("id", annotationId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as initMediator plus the current label, sent to the mediator, whose deleteAnnotation queues the recording's download.
     */
    private void submitLabeledAnnotation() {
        // The download url comes from the mediator's AudioAnnotation for annotationId.
        AudioAnnotation audioAnnotation = (AudioAnnotation) annotationsMediator.getAnnotation(annotationId);
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("id", annotationId);
            json.put("label", editLabel.getText().toString());
            json.put("url", audioAnnotation.getDownloadUrl());
            json.put("fileId", "");
            json.put("type", "voice");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        annotationsMediator.deleteAnnotation(json.toString());
    }

    private void saveAndCommit() {
        // Fields are written into the annotation before preview mode reloads from it.
        saveFieldsToJson();
        enterPreviewMode();
    }

    private void resetPlayback() {
        // Stops the ticker, zeroes seek bar, stored position and player, and resets the timer text
        // for the current mode; create and edit share one branch, and preview and readOnly run the
        // same steps.
        if (mode.equals("edit") || mode.equals("create")) {
            // Re-enables recording unless read-only.
            updateHeaderViews();
            disableView(btnEditStop);
            btnEditPlay.setImageResource(R.drawable.op2_ic_play_voice);
            onEditClicked();
            editSeekBar.setProgress(0);
            playPosition = 0;
            player.seekTo(0);
            setEditTimerText(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
            editSeekBar.setEnabled(false);
        } else if (mode.equals("preview")) {
            disableView(btnPreviewStop);
            btnPreviewPlay.setImageResource(R.drawable.op2_ic_play_voice);
            previewSeekBar.setProgress(0);
            setPreviewTimerText(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
            onEditClicked();
            playPosition = 0;
            player.seekTo(0);
            previewSeekBar.setEnabled(false);
        }else if (mode.equals("readOnly")) {
            disableView(btnPreviewStop);
            btnPreviewPlay.setImageResource(R.drawable.op2_ic_play_voice);
            previewSeekBar.setProgress(0);
            setPreviewTimerText(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
            onEditClicked();
            playPosition = 0;
            player.seekTo(0);
            previewSeekBar.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        // The ticker is cancelled first so no tick touches views after teardown.
        onEditClicked();
        // Observation is tied to annotationId, so without one there is nothing to remove.
        if (annotationId != null) {
            unobserveAnnotation();
        }
        if (player != null) {
            player.release();
        }
        if (recorder != null) {
            recorder.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_record:
                // A new helper with request code 22 is made on each tap; with permission, save is
                // disabled and recording starts, otherwise permission is requested.
                permissionRequest = new PermissionHelper(this, permissions, 22, getResources().getString(R.string.op2_ANNOTATION_VOICE_MICROPHONE_SETTING_MSG));
                if (permissionRequest.hasPermission()) {
                    disableView(saveButton);
                    startRecording();
                } else {
                    permissionRequest.requestPermissionWithRationale();
                }

                break;
            // Preview and edit play buttons share the toggle; each pair of stop and download
            // buttons also maps to one action.
            case R.id.btn_play:
                showNextPage();
                break;

            case R.id.btn_play_edt:
                showNextPage();
                break;
            case R.id.btn_stop:
                stopRecordingOrPlayback();
                break;
            case R.id.btn_stop_edt:
                stopRecordingOrPlayback();
                break;
            case R.id.btn_downloadInQueue:
                initMediator();
                break;
            case R.id.btn_downloadInQueue_edt:
                initMediator();
                break;
            case R.id.btn_download:
                submitLabeledAnnotation();
                break;
            case R.id.btn_download_edt:
                submitLabeledAnnotation();
                break;
            case R.id.btn_downloading:
                initMediator();
                break;
            case R.id.btn_downloading_edt:
                initMediator();
                break;

        }
        // The parent's click handling always runs after this, for buttons it owns as well.
        super.onClick(view);
    }

    private void bindPreviewListeners() {
        // The activity is the listener for every click and seek event, routed by view id in
        // onClick.
        btnPreviewPlay.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        btnPreviewStop.setOnClickListener(this);

        btnPreviewDownload.setOnClickListener(this);
        btnPreviewDownloading.setOnClickListener(this);
        btnPreviewDownloadQueued.setOnClickListener(this);
        previewSeekBar.setOnSeekBarChangeListener(this);
    }

    private void bindEditListeners() {
        // labelWatcher is a field initialised when the activity is constructed, so it exists
        // before this runs.
        editLabel.addTextChangedListener((labelWatcher));
        btnEditPlay.setOnClickListener(this);
        btnEditStop.setOnClickListener(this);
        editSeekBar.setOnSeekBarChangeListener(this);

        btnEditDownload.setOnClickListener(this);
        btnEditDownloading.setOnClickListener(this);
        btnEditDownloadQueued.setOnClickListener(this);

    }

    public void getGroupIds() {

        String label = editLabel.getText().toString().trim();

        // Save rules: an empty label or no recording disables save; edit enables it only when the
        // label, recording or dirty flag changed; create enables it; any other mode disables it.
        // Example: edit with original "Intro" and label "Intro 2" enables save.
        if (TextUtils.isEmpty(label)|| !hasRecording) {
            disableView(saveButton);
        } else if ((mode.equals("edit") && ((!originalLabel.equals(label)|| recordedNew || dirty)))){
            enableView(saveButton);
        } else if (mode.equals("create")){
            enableView(saveButton);
        }else {
            disableView(saveButton);
        }

    }

    /**
     * Re-evaluates the save button after each label change.
     */
    TextWatcher labelWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Skipped while recording, so save stays disabled until the recording ends.
            if (playState != 1) {
                getGroupIds();
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

}
