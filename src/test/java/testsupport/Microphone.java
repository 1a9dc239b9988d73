package testsupport;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The device's microphone, which Robolectric's recorder leaves out: when the recorder stops, what it
 * recorded is in its output file, and a player opening that file finds it as long as the recording ran.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

	private long started;

	@Implementation
	@Override
	protected void start() {
		super.start();
		started = SystemClock.uptimeMillis();
	}

	@Implementation
	@Override
	protected void stop() {
		try {
			// an MPEG-4 audio file's first box
			Files.write(new File(getOutputPath()).toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ' });
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()),
				new ShadowMediaPlayer.MediaInfo((int) (SystemClock.uptimeMillis() - started), 0));
		super.stop();
	}
}
