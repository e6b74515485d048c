package veg.network.mediaplayer;

import android.os.Environment;
import android.widget.GridView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import host.Start;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.library.R;

/** Tests of the main screen: the host prepared, the storage root the file tabs list, the screen
 * launched and closed after each test, and its grid's items. */
public abstract class MainScreenCase {
	protected ActivityController<MainActivity> controller;
	protected File root;

	@Before
	public void setUp() {
		Start.prepareHost();
		root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Starts the main screen as Android does and waits for its file scan. */
	protected MainActivity launch() throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		ScreenDriver.settle(grid());
		return controller.get();
	}

	protected GridView grid() {
		return (GridView) controller.get().findViewById(R.id.grid);
	}

	protected GridData item(int position) {
		return (GridData) grid().getAdapter().getItem(position);
	}
}
