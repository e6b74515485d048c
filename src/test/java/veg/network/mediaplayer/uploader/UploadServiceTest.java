/*
 * Runs the free upload service under Robolectric beside a live MainActivity, and talks to its
 * embedded HTTP server over loopback with plain HttpURLConnection calls. setUp prepares the host,
 * builds the activity, starts the service, waits for its server and reads the bound port by
 * reflection. tearDown destroys the service before the activity. The helpers write files straight
 * into the record folder or send a hand-built multipart POST to /upload. The tests then check
 * listing, download, delete, upload results, temp-file cleanup, the notification and the main
 * screen's grid against that same folder.
 */
package veg.network.mediaplayer.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.preference.PreferenceManager;
import android.widget.GridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import host.Start;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

/** The upload service as Android starts it, used by a client over loopback. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
	private ActivityController<MainActivity> main;
	private ServiceController<MyServiceFree> service;
	private File folder;
	private String base;

	@Before
	public void setUp() throws Exception {
		Start.prepareHost();
		// Committed before the activity is built, so the stored tab number is already in place
		// when MainActivity starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("selectedTabNum", 2).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Every test reads and writes this RecordPath folder directly; badUploadsAreRefused
		// expects it to hold nothing, so it must start empty.
		folder = new File(SharedSettings.getInstance().RecordPath);
		service = Robolectric.buildService(MyServiceFree.class).create().startCommand(0, 1);
		// isAlive may still be false right after startCommand, so this polls every 20 ms for up to
		// 10 s; on timeout the loop just ends and the port is read anyway.
		long end = System.currentTimeMillis() + 10000;
		while (!service.get().isAlive() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// getDeclaredField sees only fields declared on that exact class, so the lookup goes to
		// MyService, not to its subclass MyServiceFree.
		Field server = MyService.class.getDeclaredField("server");
		server.setAccessible(true);
		base = "http://127.0.0.1:" + ((MyHTTPServer) server.get(service.get())).getPort();
	}

	@After
	public void tearDown() {
		service.destroy();
		main.pause().stop().destroy();
	}

	private static HttpURLConnection open(String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	private static String body(HttpURLConnection c) throws Exception {
		// HttpURLConnection.getInputStream throws for a status of 400 or more, so error bodies
		// such as "boundary missing" are read from the error stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	private File put(String name, int size) throws Exception {
		File f = new File(folder, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	/**
	 * The Content-Type is passed in apart from the body, so a test can drop the boundary while the
	 * body still uses XyZ; uploadfilesize carries only the payload length, e.g. 2000 for the
	 * 2000-byte upload, not the size of the whole multipart body.
	 */
	private HttpURLConnection upload(String contentType, String filename, byte[] data) throws Exception {
		String head = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head.getBytes(StandardCharsets.UTF_8));
		body.write(data);
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = open(base + "/upload");
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		c.setRequestProperty("uploadfilesize", String.valueOf(data.length));
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toByteArray());
		}
		return c;
	}

	@Test
	public void servesThePageAndTheFileList() throws Exception {
		put("a.mp4", 7);
		HttpURLConnection page = open(base + "/");
		assertEquals(200, page.getResponseCode());
		assertTrue(page.getContentType().startsWith("text/html"));
		assertTrue(body(page).contains("/api/files"));

		JSONObject list = new JSONObject(body(open(base + "/api/files")));
		assertEquals("a.mp4", list.getJSONArray("files").getJSONObject(0).getString("name"));
		assertEquals(7, list.getJSONArray("files").getJSONObject(0).getLong("size"));
		assertTrue(list.getJSONObject("storage").getLong("total") > 0);
		assertEquals(main.get().getString(R.string.app_name), list.getString("app_name"));
		assertEquals(404, open(base + "/missing.css").getResponseCode());
	}

	@Test
	public void downloadsAndDeletesFiles() throws Exception {
		put("b.mp4", 300);
		HttpURLConnection download = open(base + "/download?filename=b.mp4");
		assertEquals(200, download.getResponseCode());
		assertEquals(300, body(download).length());

		assertEquals(404, open(base + "/download?filename=nothing.mp4").getResponseCode());
		// The query decodes to "../<record folder name>/b.mp4", which points back at the existing
		// file, yet it must still be refused with 404.
		assertEquals(404, open(base + "/download?filename=" + "..%2F" + folder.getName() + "%2Fb.mp4").getResponseCode());
		assertEquals(404, open(base + "/delete?filename=..%2Fb.mp4").getResponseCode());

		HttpURLConnection delete = open(base + "/delete?filename=b.mp4");
		assertEquals("File deleted", body(delete));
		assertFalse(new File(folder, "b.mp4").exists());
		assertEquals(404, open(base + "/delete?filename=b.mp4").getResponseCode());
	}

	@Test
	public void anUploadLandsInTheRecordFolderAndTheMainScreenShowsIt() throws Exception {
		byte[] data = new byte[2000];
		data[0] = 42;
		HttpURLConnection c = upload("multipart/form-data; boundary=XyZ", "up.mp4", data);
		assertEquals(200, c.getResponseCode());
		File up = new File(folder, "up.mp4");
		assertEquals(2000, up.length());
		// Temp files are expected to be dot-names in the record folder, so none may remain once
		// the upload has been answered.
		String[] hidden = folder.list((dir, name) -> name.startsWith("."));
		assertEquals("temp files are cleared", 0, hidden.length);
		// Notifications whose text contains "running" are left out (a missing text counts as ""),
		// and exactly one other must remain.
		assertEquals(1, shadowOf((NotificationManager) main.get().getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.getAllNotifications().stream().filter(n -> !n.extras.getString("android.text", "").contains("running")).count());

		Start.idle(500);
		// After the wait the grid must show one item, whose url is the uploaded file's path.
		GridView grid = (GridView) main.get().findViewById(R.id.grid);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(up.getPath(), ((GridData) grid.getAdapter().getItem(0)).url);
	}

	@Test
	public void anUploadThatCannotBeRenamedIsCopiedOrRefused() throws Exception {
		// a temp file on another volume
		File elsewhere = File.createTempFile("upload", ".tmp", new File("/dev/shm"));
		try (FileOutputStream out = new FileOutputStream(elsewhere)) {
			out.write(new byte[100]);
		}
		assertTrue(MyHTTPServer.uploadDir.addFile(elsewhere, "moved.mp4"));
		elsewhere.delete();
		assertEquals(100, new File(folder, "moved.mp4").length());

		// a folder of that name with something in it
		assertTrue(new File(folder, "taken.mp4/inner").mkdirs());
		assertEquals(500, upload("multipart/form-data; boundary=XyZ", "taken.mp4", new byte[10]).getResponseCode());
	}

	@Test
	public void aServiceThatWasOnlyBoundIsDestroyed() {
		// The service is bound and unbound but never started; the test passes if destroy throws
		// nothing.
		Robolectric.buildService(MyServiceFree.class).create().bind().unbind().destroy();
	}

	@Test
	public void badUploadsAreRefused() throws Exception {
		HttpURLConnection noBoundary = upload("multipart/form-data", "x.mp4", new byte[10]);
		assertEquals(400, noBoundary.getResponseCode());
		assertTrue(body(noBoundary).contains("boundary missing"));

		HttpURLConnection badName = upload("multipart/form-data; boundary=XyZ", "../x.mp4", new byte[10]);
		assertEquals(400, badName.getResponseCode());
		// Relies on setUp's empty folder: a refused name must leave neither the file nor a temp
		// file behind.
		assertEquals(0, folder.list().length);
	}
}
