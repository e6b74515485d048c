/*
 * Tests Recorder on top of a launched MainActivity, logging each callback as text so order can be
 * checked. openAndWait calls Open while holding waitOpen and then waits on it, so a notify on that
 * monitor cannot slip in between the call and the wait. One test records a local file into the
 * record folder and checks the callback order. The other checks refusal when free space is below
 * the quota, and that the same recorder then reopens.
 */
package veg.network.mediaplayer.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.Start;
import veg.mediaplayer.sdk.MediaPlayer;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.util.SharedSettings;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
	private ActivityController<MainActivity> controller;
	/**
	 * The list is synchronized because callbacks add to it from the recorder's worker thread while
	 * the test thread reads it.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() {
		Start.prepareHost();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private Recorder.RecorderCallback log() {
		return new Recorder.RecorderCallback() {
			@Override public void Openned(MediaPlayer r) { events.add("Openned"); }
			@Override public void Started(MediaPlayer r) { events.add("Started"); }
			@Override public void Stopped(MediaPlayer r) { events.add("Stopped"); }
			@Override public void Closed(MediaPlayer r) { events.add("Closed"); }
			@Override public void Update(MediaPlayer r) { }
			@Override public void onError(MediaPlayer r, long error) { events.add("Error " + error); }
		};
	}

	private RecorderConfig config(String url) {
		RecorderConfig config = new RecorderConfig();
		config.setConnectionUrl(url);
		config.setRecordPath(SharedSettings.getInstance().RecordPath);
		config.setRecordPrefix("t_");
		// Records are opened with PP_RECORD_NO_START, and recording is begun by the test's own
		// Start call.
		config.setRecordFlags(MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_NO_START));
		return config;
	}

	private Object openAndWait(Recorder recorder, RecorderConfig config) throws InterruptedException {
		Object waitOpen;
		synchronized (recorder.waitOpen) {
			waitOpen = recorder.Open(config, log(), null);
			// The wait is capped at five seconds; returning without a notify is not checked here,
			// so the later assertions are what catch it.
			recorder.waitOpen.wait(5000);
		}
		return waitOpen;
	}

	@Test
	public void recordsTheSourceIntoTheRecordFolder() throws Exception {
		// The 1234 zero bytes in the public DCIM folder are the source, and the record must come
		// out exactly that length.
		File source = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "src.ts");
		source.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(source)) {
			out.write(new byte[1234]);
		}
		Recorder recorder = new Recorder(controller.get());
		RecorderConfig config = config(source.getPath());
		openAndWait(recorder, config);
		// Openned comes from the worker after the waiter is released; the app starts from it
		long end = System.currentTimeMillis() + 5000;
		while (!events.contains("Openned") && System.currentTimeMillis() < end)
			Thread.sleep(10);
		recorder.Start(config);
		recorder.Close();

		// Exactly one file with the t_ prefix must be in the record folder, so the folder has to
		// start empty.
		File[] records = new File(config.getRecordPath()).listFiles();
		assertEquals(1, records.length);
		assertTrue(records[0].getName().startsWith("t_"));
		assertEquals(1234, records[0].length());
		// Openned and Started must come first in that order and Closed last; Stopped only has to
		// appear somewhere.
		assertEquals("Openned", events.get(0));
		assertEquals("Started", events.get(1));
		assertTrue(events.contains("Stopped"));
		assertEquals("Closed", events.get(events.size() - 1));
		assertEquals(MediaPlayer.PlayerState.Closed, recorder.getState());
		// a player may report the closed record after Close has ended the worker
		recorder.Status(MediaPlayer.PlayerNotifyCodes.CP_RECORD_CLOSED.getValue());
	}

	@Test
	public void refusesWhenFreeSpaceIsBelowTheQuota() throws Exception {
		// the quota setting is in megabytes: this one is more than any disk holds
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putInt("RecordQuota", Integer.MAX_VALUE).commit();
		// getInstance with the context is called after each write, so SharedSettings picks up the
		// new quota before Open.
		SharedSettings.getInstance(controller.get());
		Recorder recorder = new Recorder(controller.get());
		openAndWait(recorder, config("/nonexistent.ts"));
		// The refusal arrives through onError as -2, and the recorder returns to Closed, so the
		// same object can be opened again.
		assertEquals("Error -2", events.get(0));
		assertEquals(MediaPlayer.PlayerState.Closed, recorder.getState());

		// a quota of 1 MB is below the free space, so the same recorder opens
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putInt("RecordQuota", 1).commit();
		SharedSettings.getInstance(controller.get());
		// Clearing the log makes index 0 the second open's first callback.
		events.clear();
		openAndWait(recorder, config("/nonexistent.ts"));
		recorder.Close();
		assertEquals("Openned", events.get(0));
	}
}
