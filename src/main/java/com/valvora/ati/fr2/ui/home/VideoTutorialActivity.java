package com.valvora.ati.fr2.ui.home;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.utils.AppConstants;

/**
 * Plays the getting-started video and closes when it ends or on Back. The video file is served
 * beside the templates of the selected environment.
 */
public class VideoTutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_tutorial);

        VideoView videoView = findViewById(R.id.tutorialVideoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(mp -> finish());
        videoView.setVideoURI(Uri.parse(AppConstants.OPENPAGE_BASE_URL + getString(R.string.video_tutorial_file)));
        videoView.start();
    }
}
