package testsupport;

import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The device's video view (bound by the tests that play a video): a video started plays for the length its file's
 * movie header holds, on the device's clock, and then completes; Robolectric's never plays.
 */
@Implements(VideoView.class)
public class VideoPlayer extends ShadowVideoView {

	@Implementation
	@Override
	protected void start() {
		super.start();
		byte[] bytes;
		try (InputStream in = new URL(getVideoURIString()).openStream()) {
			bytes = in.readAllBytes();
		} catch (IOException e) {
			// not reachable: no video to play
			return;
		}
		int header = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("mvhd");
		if (header >= 0 && header + 24 <= bytes.length) {
			ByteBuffer box = ByteBuffer.wrap(bytes);
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				if (isPlaying() && getOnCompletionListener() != null) {
					getOnCompletionListener().onCompletion(null);
				}
			}, box.getInt(header + 20) * 1000L / box.getInt(header + 16));
		}
	}
}
