package testsupport;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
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
 * (from the local server) and its bytes arrive in its destination over the clock, a tenth every
 * stepMillis, reported as the system reports them (running, bytes so far of the total); then it is
 * marked successful or failed and ACTION_DOWNLOAD_COMPLETE is sent for it. A download removed
 * (cancelled) on the way stops, and its partial file goes with it.
 */
@Implements(DownloadManager.class)
public class DownloadPlayer extends ShadowDownloadManager {

	private static final int STEPS = 10;
	/** How long each tenth takes on the clock (the start's device has a slower link than the tests'). */
	public static long stepMillis = 300;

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
		byte[] body = fetch(r);
		if (body == null) {
			r.setStatus(DownloadManager.STATUS_FAILED);
			complete(id);
		} else {
			r.setTotalSize(body.length);
			r.setStatus(DownloadManager.STATUS_RUNNING);
			arrive(request, body, 1);
		}
		return id;
	}

	@Implementation
	@Override
	protected int remove(long... ids) {
		for (long id : ids) {
			DownloadManager.Request request = getRequest(id);
			if (request != null && ((ShadowRequest) Shadow.extract(request)).getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
				file(Shadow.extract(request)).delete();
			}
		}
		return super.remove(ids);
	}

	/** The next tenth of the bytes arrives in the destination after a step of the clock, unless the download was removed. */
	private void arrive(DownloadManager.Request request, byte[] body, int step) {
		ShadowRequest r = Shadow.extract(request);
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (getRequest(r.getId()) != request) {
				return;
			}
			int from = (int) r.getBytesSoFar();
			int to = body.length * step / STEPS;
			try (OutputStream out = new FileOutputStream(file(r), from > 0)) {
				out.write(body, from, to - from);
			} catch (Exception e) {
				r.setStatus(DownloadManager.STATUS_FAILED);
				complete(r.getId());
				return;
			}
			r.setBytesSoFar(to);
			if (step < STEPS) {
				arrive(request, body, step + 1);
			} else {
				r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
				complete(r.getId());
			}
		}, stepMillis);
	}

	private static void complete(long id) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	private static File file(ShadowRequest r) {
		Uri dest = r.getDestination();
		return dest != null && dest.getPath() != null ? new File(dest.getPath())
				: new File(RuntimeEnvironment.getApplication().getCacheDir(), "download-" + r.getId());
	}

	/** Fetches the request's URI; returns its bytes, or null when it failed. */
	private static byte[] fetch(ShadowRequest r) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
			for (Pair<String, String> h : r.getRequestHeaders()) {
				c.setRequestProperty(h.first, h.second);
			}
			if (c.getResponseCode() / 100 != 2) {
				return null;
			}
			File dir = file(r).getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
