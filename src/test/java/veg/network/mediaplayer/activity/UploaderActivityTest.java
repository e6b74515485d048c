/*
 * Tests the uploader screen under network states set through Robolectric's shadow
 * ConnectivityManager and WifiManager. Each test sets the network before setup(), so the state is
 * in place when the views are first filled, then checks the text views and whether a service was
 * started.
 */
package veg.network.mediaplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.uploader.MyServiceFree;

@RunWith(RobolectricTestRunner.class)
public class UploaderActivityTest {

	/**
	 * A negative type clears the active network; any other value installs a connected network of
	 * that ConnectivityManager type as the active one.
	 */
	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void startIsRefusedWithoutWifiAndTheFreeNoticeShows() {
		// On mobile data, start must not launch a service; the free-version notice shows instead
		// and the address view says the service is not running.
		network(ConnectivityManager.TYPE_MOBILE);
		UploaderActivity screen = Robolectric.buildActivity(UploaderActivity.class).setup().get();
		screen.onClickServiceStart(null);
		assertNull(shadowOf(screen).getNextStartedService());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// The expected message is formatted with the app name, so the whole rendered text is
		// compared, not just the resource.
		assertEquals(screen.getString(R.string.dialog_free_version_uploader, screen.getString(R.string.app_name)),
				shadowOf(notice).getMessage().toString());
		assertEquals(screen.getString(R.string.file_uploader_service_not),
				((TextView) screen.findViewById(R.id.UploaderAddress)).getText().toString());
	}

	@Test
	public void withoutAWifiManagerTheScreenSaysSoAndCloses() {
		// The WiFi service is removed from the base context after the controller has created the
		// activity but before setup() runs its lifecycle.
		org.robolectric.android.controller.ActivityController<UploaderActivity> controller = Robolectric.buildActivity(UploaderActivity.class);
		((org.robolectric.shadows.ShadowContextImpl) org.robolectric.shadow.api.Shadow.extract(controller.get().getBaseContext()))
				.removeSystemService(Context.WIFI_SERVICE);
		UploaderActivity screen = controller.setup().get();
		assertEquals(screen.getString(R.string.file_uploader_wifi_network_not_available1),
				((TextView) screen.findViewById(R.id.UploaderWifi)).getText().toString());
		// Stop is pressed with no service running, and the lifecycle runs through to destroy; the
		// test passes as long as none of this throws.
		screen.onClickServiceStop(null);
		controller.pause().stop().destroy();
	}

	@Test
	public void startsTheFreeServiceOnWifiAndShowsTheNetwork() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The screen is expected to show the SSID wrapped in double quotes rather than the bare
		// name.
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setNetworkId(3);
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// With both a WiFi connection and an active WiFi network, start must launch MyServiceFree.
		network(ConnectivityManager.TYPE_WIFI);
		UploaderActivity screen = Robolectric.buildActivity(UploaderActivity.class).setup().get();
		assertEquals("\"HomeNet\"", ((TextView) screen.findViewById(R.id.UploaderWifi)).getText().toString());

		screen.onClickServiceStart(null);
		Intent started = shadowOf(screen).getNextStartedService();
		assertNotNull(started);
		assertEquals(MyServiceFree.class.getName(), started.getComponent().getClassName());
	}
}
