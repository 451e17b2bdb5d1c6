/*
 * Exercises AuroraFileObserver and AuroraFileObserverData on Robolectric against a real folder
 * under target/storage, set as the shared storage directory. Most tests call onEvent by hand
 * instead of waiting for the platform watcher. They follow the user into a subfolder and back out
 * and rebuild the chain of watchers for a given path. They also check the quick-event counter in
 * countPath. The last test runs the whole service to see that deleting a file yields a single
 * directory-scan broadcast for its folder.
 */
package com.quatetix.scanner.fileobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;

import com.quatetix.scanner.observer.data.AuroraFileObserverData;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuroraFileObserverTest {
	// AuroraFileObserverData fixes its root when it loads: every test keeps the same storage folder.
	private static final File STORAGE = new File("target/storage").getAbsoluteFile();

	@Before
	public void emptyStorage() throws Exception {
		if (STORAGE.exists()) {
			// Reverse order of the walk puts each child before its parent, so every folder is
			// already empty when its turn to be deleted comes.
			Files.walk(STORAGE.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// mkdirs fails the test if anything from an earlier run was left behind.
		assertTrue(STORAGE.mkdirs());
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
	}

	/** An observer of the storage root that reports each creation as "<observed folder> <name>". */
	private static AuroraFileObserver storageObserver(BlockingQueue<String> created) {
		AuroraFileObserver observer = new AuroraFileObserver(STORAGE.getPath(), RuntimeEnvironment.getApplication());
		observer.setFileListener(new AuroraFileListener() {
			public void onFileCreated(String pObserverPath, String pFileName) {
				created.add(pObserverPath + " " + pFileName);
			}
			public void onFileDeleted(String pObserverPath, String pFileName) {}
			public void onFileModified(String pObserverPath, String pFileName) {}
			public void onFileRenamed(String pObserverPath, String pOldFileName, String pNewFileName) {}
		});
		return observer;
	}

	@Test
	public void followsUserIntoSubfolderAndOutAgain() throws Exception {
		File music = new File(STORAGE, "Music");
		assertTrue(music.mkdir());
		BlockingQueue<String> created = new LinkedBlockingQueue<String>();
		AuroraFileObserver observer = storageObserver(created);
		AuroraFileObserverData data = new AuroraFileObserverData(observer);

		// The root is opened without a name, then Music is opened as a folder after a pause, and
		// the test expects a watcher for Music on top.
		observer.onEvent(FileObserver.OPEN, null);
		Thread.sleep(150);
		observer.onEvent(FileObserver.OPEN | AuroraFileObserver.ISDIR, "Music");
		assertEquals(music.getPath(), data.getTopObserverPath());

		assertTrue(new File(music, "song.mp3").createNewFile());
		// The creation comes from the native watcher on its own thread, so poll waits up to 10 s
		// for it.
		assertEquals(music.getPath() + " song.mp3", created.poll(10, TimeUnit.SECONDS));

		// Deleting the watched folder pops its watcher, leaving no top path.
		observer.onEvent(FileObserver.DELETE | AuroraFileObserver.ISDIR, "Music");
		assertNull(data.getTopObserverPath());
	}

	@Test
	public void resetForTheTopPathWatchesTheFolderOpenedInIt() throws Exception {
		File rock = new File(STORAGE, "Music/Rock");
		assertTrue(rock.mkdirs());
		BlockingQueue<String> created = new LinkedBlockingQueue<String>();
		AuroraFileObserverData data = new AuroraFileObserverData(storageObserver(created));
		// A watcher for Music must already exist for the reset below to start from it.
		data.addObserverByGivenPath("Music", null);

		// The parent of rock is the Music path, so the reset with the name Rock should leave
		// Music/Rock on top.
		data.resetObserversByGivenPath(rock.getParent(), "Rock");
		assertEquals(rock.getPath(), data.getTopObserverPath());
		assertTrue(new File(rock, "song.mp3").createNewFile());
		assertEquals(rock.getPath() + " song.mp3", created.poll(10, TimeUnit.SECONDS));
		// Every watcher is popped so none keeps reporting into later tests that share the folder.
		while (data.getTopObserverPath() != null) {
			data.removeTopObserver();
		}
	}

	@Test
	public void countPathTrueOnFifthQuickRootEventAndRestartsAfterGap() {
		// countPath needs no observer, so null is passed.
		AuroraFileObserverData data = new AuroraFileObserverData(null);
		String root = STORAGE.getPath();
		for (int i = 1; i <= 4; i++) {
			assertFalse(data.countPath(root, i * 100));
		}
		// Events at 100, 200, 300, 400 and 500 ms are five within short gaps, and the fifth
		// returns true.
		assertTrue(data.countPath(root, 500));
		for (int i = 1; i <= 4; i++) {
			// The count starts over after the fifth event, so events 1100 through 1400 stay false.
			assertFalse(data.countPath(root, 1000 + i * 100));
		}
		// 600 ms after the last event the run starts again
		for (int i = 0; i <= 3; i++) {
			assertFalse(data.countPath(root, 2000 + i * 100));
		}
		// The new run begins at 2000, and 2400 is its fifth event.
		assertTrue(data.countPath(root, 2400));
	}

	@Test
	public void deletingFileInStorageRequestsOneScanOfThatFolderAfterASecondStart() throws Exception {
		File photo = new File(STORAGE, "photo.jpg");
		assertTrue(photo.createNewFile());
		ServiceController<AuroraFileObserverService> service =
				Robolectric.buildService(AuroraFileObserverService.class).create().startCommand(0, 1);
		Thread.sleep(6500); // the service starts watching 5 s after a start
		// This second start, with id 2, comes before the deletion, and the scan is expected only
		// after it.
		service.startCommand(0, 2);
		Thread.sleep(6500);
		assertTrue(photo.delete());
		// The pause gives the watcher time to report the deletion and send its broadcast.
		Thread.sleep(3000);
		service.destroy();
		List<Uri> scans = new ArrayList<Uri>();
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("android.intent.action.AURORA_DIRECTORY_SCAN".equals(sent.getAction())) {
				scans.add(sent.getData());
			}
		}
		// Comparing with a one-element list proves there is exactly one scan, and that it is for
		// the storage root that held the photo.
		assertEquals(Arrays.asList(Uri.fromFile(STORAGE)), scans);
	}
}
