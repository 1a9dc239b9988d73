package testsupport;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays Android's download service, which Robolectric leaves out: each enqueued request is fetched
 * (from the local server) into its destination, marked successful or failed, and
 * ACTION_DOWNLOAD_COMPLETE is sent for it, as the system would.
 */
@Implements(DownloadManager.class)
public class DownloadPlayer extends ShadowDownloadManager {

	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		if (id == 0) {
			// the system's download ids start at 1 (the app takes 0 for "none")
			super.remove(0);
			id = super.enqueue(request);
		}
		ShadowRequest r = Shadow.extract(request);
		r.setId(id);
		long size = fetch(r);
		if (size >= 0) {
			r.setTotalSize(size);
			r.setBytesSoFar(size);
			r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		} else {
			r.setStatus(DownloadManager.STATUS_FAILED);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		return id;
	}

	/** Fetches the request's URI into its destination; returns the size, or -1 when it failed. */
	private static long fetch(ShadowRequest r) {
		Uri dest = r.getDestination();
		File file = dest != null && dest.getPath() != null ? new File(dest.getPath())
				: new File(RuntimeEnvironment.getApplication().getCacheDir(), "download-" + r.getId());
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
			for (Pair<String, String> h : r.getRequestHeaders()) {
				c.setRequestProperty(h.first, h.second);
			}
			if (c.getResponseCode() / 100 != 2) {
				return -1;
			}
			File dir = file.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			long n = 0;
			byte[] buf = new byte[8192];
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				int k;
				while ((k = in.read(buf)) > 0) {
					out.write(buf, 0, k);
					n += k;
				}
			}
			return n;
		} catch (Exception e) {
			return -1;
		}
	}
}
