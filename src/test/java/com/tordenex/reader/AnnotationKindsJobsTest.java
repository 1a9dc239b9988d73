package com.tordenex.reader;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.taldatra.service.UploadService;
import com.tordenex.bookshelf.RealTabHost;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.reader.annotation.FileAnnotationActivity;
import com.tordenex.reader.annotation.FileExplorer;
import com.tordenex.reader.annotation.HyperLinkActivity;
import com.tordenex.reader.annotation.VoiceAnnotationActivity;
import com.tordenex.reader.annotation.model.AnnotationManager;
import com.valvora.ati.fr2.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import localserver.LocalServer;
import testsupport.AppTestRunner;
import testsupport.HostScreens;
import testsupport.Microphone;
import testsupport.RealSpinner;
import testsupport.Shown;
import testsupport.TestEnv;

import static com.tordenex.reader.ReaderScreens.annotateSelection;
import static com.tordenex.reader.ReaderScreens.idle;
import static com.tordenex.reader.ReaderScreens.press;
import static com.tordenex.reader.ReaderScreens.returnToReader;
import static com.tordenex.reader.ReaderScreens.shown;
import static com.tordenex.reader.ReaderScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The annotation kinds of sales offering type 1 (hyperlink, voice note, file), in the environment whose properties carry it. */
@RunWith(AppTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class, RealSpinner.class, Microphone.class })
public class AnnotationKindsJobsTest {

	private ReaderActivity reader;

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		// the host's hidden switch: seven taps on the login logo show it, and the tester picks STAGE
		LoginActivity login = HostScreens.showLoginForm("CANCEL");
		for (int i = 0; i < 7; i++) {
			press(login.findViewById(com.valvora.ati.fr2.R.id.appLogo));
		}
		HostScreens.pick(login.findViewById(com.valvora.ati.fr2.R.id.envSpinner), "STAGE");
		reader = ReaderScreens.openReader(ReaderScreens.BOOK);
	}

	@After
	public void tearDown() {
		ReaderScreens.controller.pause().stop().destroy();
	}

	/** The row of the list showing that text, pressed as a finger does. */
	private static void pickRow(ListView rows, String text) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (Shown.isShown(row) && text(row).contains(text)) {
				rows.performItemClick(row, rows.getFirstVisiblePosition() + i, rows.getItemIdAtPosition(rows.getFirstVisiblePosition() + i));
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static String text(View v) {
		StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(text(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	/** Picks in the picker the spinner opens; a device gives the shown picker's window the focus, then the screen's again. */
	private static void pick(View spinner, String text) {
		press(spinner);
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		idle();
		pickRow((ListView) picker.findViewById(R.id.listView), text);
		spinner.getRootView().dispatchWindowFocusChanged(true);
		idle();
	}

	/** The user saves and syncs: the annotation reaches the server, and the reader's copy of it is synced. */
	private void sync(String type, String text) {
		ReaderScreens.menu(R.id.item_save_sync);
		waitFor(() -> String.valueOf(LocalServer.state().reader.annotations.get(ReaderScreens.BOOK)).contains(text));
		waitFor(() -> ((AnnotationManager) AppFacade.getInstance().j("ANNOTATION_PROXY")).getAnnotations().stream()
				.anyMatch(a -> a.getType().equals(type) && !a.isDirty()));
	}

	/** The upload service the app asks the system to start within two seconds, or null. */
	private static Intent uploadService() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			idle();
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (service.getComponent().getClassName().equals(UploadService.class.getName())) {
					return service;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** The sync starts the upload service (the system runs it): the recording or file reaches the server, its upload is synced. */
	private void syncAndUpload(String type, String text) throws InterruptedException {
		sync(type, text);
		Robolectric.buildService(UploadService.class, uploadService()).create().startCommand(0, 1);
		waitFor(() -> String.valueOf(LocalServer.state().reader.annotations.get(ReaderScreens.BOOK)).contains("/content/uploads/"));
		// synced: the next sync leaves nothing to upload
		sync(type, text);
		assertNull(uploadService());
	}

	/** A hyperlink note on "alcohol-based hand rub" to that chapter of the book, made in the editor. */
	private void hyperlinkTo(String chapter) {
		annotateSelection("alcohol-based hand rub", R.id.hyperlink_annotation);
		HyperLinkActivity editor = shown(HyperLinkActivity.class);
		((EditText) editor.findViewById(R.id.edtLabel_edt)).setText("see " + chapter);
		pick(editor.findViewById(R.id.spinnerBooks_edt), "Infection Control Essentials");
		pick(editor.findViewById(R.id.spinnerChapter_edt), chapter);
		press(editor.findViewById(R.id.btn_save));
		returnToReader(editor);
	}

	/** The hyperlink note reaches the server filed under the chapter it was made on, as the page found them. */
	@Test
	public void hyperlinkToAnotherChapterReachesTheServerUnderItsOwnChapter() throws Exception {
		hyperlinkTo("Hand Hygiene");
		sync("hyperlink", "Hand Hygiene");
		assertTrue(new ArrayList<Object>(LocalServer.state().reader.annotations.get(ReaderScreens.BOOK).values()).stream()
				.anyMatch(n -> n.toString().contains("\"type\":\"hyperlink\"") && n.toString().contains("\"chapterId\":\"ch1\"")));
	}

	/** Its mark tapped, the hyperlink note's preview follows the link: the linked chapter shows. */
	@Test
	public void hyperlinkFollowedFromItsPreviewOpensTheLinkedChapter() {
		hyperlinkTo("Fall Prevention");
		ReaderScreens.page().tap("alcohol-based hand rub");
		HyperLinkActivity preview = shown(HyperLinkActivity.class);
		press(preview.findViewById(R.id.txtChapterName));
		returnToReader(preview);
		waitFor(() -> ReaderScreens.page().visibleText().contains("Fall Prevention"));
	}

	@Test
	public void voiceNoteIsRecordedAndUploaded() throws Exception {
		annotateSelection("alcohol-based hand rub", R.id.voice_annotation);
		VoiceAnnotationActivity editor = shown(VoiceAnnotationActivity.class);
		((EditText) editor.findViewById(R.id.edt_voice_annotation)).setText("say it");
		press(editor.findViewById(R.id.btn_record));
		// the device asks; the user allows the microphone
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(editor).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		editor.onRequestPermissionsResult(22, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
		press(editor.findViewById(R.id.btn_record));
		// the user speaks for three seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		press(editor.findViewById(R.id.btn_stop_edt));
		// the new recording's seek bar has its place in the row: there is nothing to download
		assertTrue(Shown.isShown(editor.findViewById(R.id.seekbar_voice_annotation_edt)));
		press(editor.findViewById(R.id.btn_save));
		returnToReader(editor);
		syncAndUpload("voice", "\"label\":\"say it\",\"length\":3");
	}

	/** The user's file in the device's Download folder. */
	private static File download(String name) throws Exception {
		File mine = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
		mine.getParentFile().mkdirs();
		Files.write(mine.toPath(), ("%PDF-1.4 " + name).getBytes());
		return mine;
	}

	/** Browse in the editor, the file picked in the Download folder. */
	private static void attach(FileAnnotationActivity editor, String name) {
		press(editor.findViewById(R.id.btnBrowse));
		FileExplorer explorer = shown(FileExplorer.class);
		pickRow((ListView) explorer.findViewById(R.id.listViewFile), "Download");
		pickRow((ListView) explorer.findViewById(R.id.listViewFile), name);
		shadowOf(editor).receiveResult(explorer.getIntent(), shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		idle();
	}

	/** A file note on "alcohol-based hand rub" with that file, made in the editor. */
	private void fileNote(String name) {
		annotateSelection("alcohol-based hand rub", R.id.file_annotation);
		FileAnnotationActivity editor = shown(FileAnnotationActivity.class);
		((EditText) editor.findViewById(R.id.edt_file_annotation)).setText("handout");
		attach(editor, name);
		press(editor.findViewById(R.id.btn_save));
		returnToReader(editor);
	}

	@Test
	public void fileFromTheDeviceIsAttachedAndUploaded() throws Exception {
		download("handout.pdf");
		fileNote("handout.pdf");
		syncAndUpload("file", "handout.pdf");
	}

	/** A file added to the note in its preview, then gone from Download; the note edited again there: the file still opens with its content. */
	@Test
	public void addedFileWhoseSourceIsGoneKeepsItsCopyWhenTheNoteIsEditedAgain() throws Exception {
		download("handout.pdf");
		File second = download("checklist.pdf");
		download("summary.pdf");
		fileNote("handout.pdf");
		ReaderScreens.page().tap("alcohol-based hand rub");
		FileAnnotationActivity note = shown(FileAnnotationActivity.class);
		press(note.findViewById(R.id.btnEdit));
		attach(note, "checklist.pdf");
		press(note.findViewById(R.id.btn_save));
		second.delete();
		press(note.findViewById(R.id.btnEdit));
		attach(note, "summary.pdf");
		press(note.findViewById(R.id.btn_save));
		ReaderScreens.pressText(note, "checklist.pdf");
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("%PDF-1.4 checklist.pdf", new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath())));
	}
}
