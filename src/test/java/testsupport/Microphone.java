package testsupport;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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
		// an MPEG-4 audio file's first box, then its movie header with the recording's length (timescale 1000: in ms)
		ByteBuffer file = ByteBuffer.allocate(52).putInt(16).put("ftypM4A ".getBytes()).putInt(0).putInt(36).put("moov".getBytes())
				.putInt(28).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) (SystemClock.uptimeMillis() - started));
		try {
			Files.write(new File(getOutputPath()).toPath(), file.array());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		super.stop();
	}

	/**
	 * The device's media player (bound in AppTestRunner): a file it opens plays as long as its movie header says, on
	 * the device's clock (where it moves, and completes); Robolectric's knows no length of its own.
	 */
	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {

		@Implementation
		@Override
		protected void setDataSource(String path) throws IOException {
			File file = new File(path);
			byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			int header = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("mvhd");
			if (header >= 0 && header + 24 <= bytes.length) {
				ByteBuffer box = ByteBuffer.wrap(bytes);
				addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) (box.getInt(header + 20) * 1000L / box.getInt(header + 16)), 0));
			}
			super.setDataSource(path);
		}
	}
}
