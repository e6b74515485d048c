/*
 * Robolectric tests drive the preferences and about screens the way a user would. They check what
 * lands in the default shared preferences, in SharedSettings and in the intents that get started.
 * The preferences tests write through the int-backed preference widgets, both directly and through
 * the enter helper, then read the stored and derived values back. The about tests read the grid
 * adapter the screen installs, or build one by hand to check that a recycled row shows the right
 * group.
 */
package veg.network.mediaplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import veg.network.mediaplayer.data.AboutGridData;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.IntEditTextPreference;
import veg.network.mediaplayer.util.IntListPreference;
import veg.network.mediaplayer.util.SharedSettings;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@SuppressWarnings("deprecation")
	@Test
	public void settingsAreStoredAsIntsAndApplied() {
		PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);

		// The list value is given as text, but the preference file must hold an int that getInt
		// can read; the -1 default makes a missing entry fail the check.
		IntListPreference flags = (IntListPreference) screen.findPreference("RecordFlags");
		flags.setValue("2");
		assertEquals(2, prefs.getInt("RecordFlags", -1));
		assertEquals("2", flags.getValue());
		IntEditTextPreference quota = (IntEditTextPreference) screen.findPreference("RecordQuota");
		quota.setText("250");
		assertEquals(250, prefs.getInt("RecordQuota", -1));
		assertTrue(quota.getSummary().toString().endsWith("Current value: 250"));
		// Text that is not a number must leave the stored 250 unchanged.
		quota.setText("lots");
		assertEquals(250, prefs.getInt("RecordQuota", -1));

		// The quota is kept in megabytes in the preferences and in bytes in SharedSettings, so 250
		// becomes 250 * 1024 * 1024 = 262144000; the call that takes a context comes before the
		// bare getInstance() on the next line.
		assertEquals(250L * 1024 * 1024, SharedSettings.getInstance(screen).RecordQuota);
		assertEquals(2, SharedSettings.getInstance().RecordFlags);

		// Split mode 2 must disable the split-by-time entry and leave split-by-size enabled.
		screen.SetRecordSplitBy(2);
		assertFalse(screen.findPreference("RecordSplitByTime").isEnabled());
		assertTrue(screen.findPreference("RecordSplitBySize").isEnabled());
	}

	/** Types text into a number field's dialog and presses OK, as a user does. */
	@SuppressWarnings("deprecation")
	private static void enter(PreferencesActivity screen, IntEditTextPreference field, String text) {
		// The root adapter lists the screen's preferences in display order, and onItemClick needs
		// the index of the matching entry to open that field's dialog; the comparison is by
		// identity, so only this exact preference object is clicked.
		android.widget.ListAdapter items = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == field)
				screen.getPreferenceScreen().onItemClick(null, null, i, 0);
		}
		// The text goes into the dialog's edit box rather than the preference, so the value takes
		// the same path a real press of the positive button takes.
		field.getEditText().setText(text);
		((android.app.AlertDialog) field.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Work the click posted to the main looper runs here, before the caller checks the result.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void aNumberFieldShowsTheStoredNumberWhenGivenText() {
		// RecordOn is written before setup(), so the screen is created with that value already in
		// place.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("RecordOn", true).commit();
		PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		IntEditTextPreference quota = (IntEditTextPreference) screen.findPreference("RecordQuota");
		enter(screen, quota, "300");
		assertEquals(300, PreferenceManager.getDefaultSharedPreferences(screen).getInt("RecordQuota", -1));
		// Non-numeric text and empty text must both leave 300 in the summary and as the field's
		// text.
		for (String text : new String[] { "lots", "" }) {
			enter(screen, quota, text);
			assertTrue(quota.getSummary().toString().endsWith("Current value: 300"));
			assertEquals("300", quota.getText());
		}
	}

	@Test
	public void aGroupRowRecycledForAnotherGroupShowsThatGroup() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		GridView grid = (GridView) about.findViewById(R.id.listDocuments);
		// A separate adapter over the same grid lets the test fill itemList itself; each group
		// gets two children named from the group name and index, so "second0" is the first child
		// of the second group.
		veg.network.mediaplayer.adapter.AboutGridAdapter adapter = new veg.network.mediaplayer.adapter.AboutGridAdapter(about, grid);
		for (String name : new String[] { "first", "second" }) {
			AboutGridData group = new AboutGridData();
			group.split_list = new java.util.ArrayList<AboutGridData>();
			for (int i = 0; i < 2; i++) {
				group.split_list.add(new AboutGridData());
				group.split_list.get(i).s1 = name + i;
			}
			adapter.itemList.add(group);
		}
		// The view made for group 0 is passed back as convertView for group 1, as a GridView does
		// when it recycles a row; the inner grid must then show the second group's children, not
		// the first's.
		adapter.getView(1, adapter.getView(0, null, grid), grid);
		AboutGridData second = adapter.itemList.get(1);
		assertEquals("second0", ((AboutGridData) second.grid_view.getAdapter().getItem(0)).s1);
	}

	@Test
	public void aboutListsItsEntriesAndOpensThem() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		GridView grid = (GridView) about.findViewById(R.id.listDocuments);
		// The grid must hold four entries, with the homepage at index 0 and the rate entry at
		// index 2.
		assertEquals(4, grid.getAdapter().getCount());
		AboutGridData home = (AboutGridData) grid.getAdapter().getItem(0);
		assertEquals(about.getString(R.string.about_homepage1), home.s1);

		// A click must start an ACTION_VIEW intent; the homepage entry shows about_homepage1 as
		// its text but opens about_homepage3.
		about.onAboutClick(home);
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(about.getString(R.string.about_homepage3), intent.getDataString());

		AboutGridData rate = (AboutGridData) grid.getAdapter().getItem(2);
		about.onAboutClick(rate);
		// The rate entry's URI must end with id= followed by this app's package name.
		assertTrue(shadowOf(about).getNextStartedActivity().getDataString().endsWith("id=" + about.getPackageName()));
	}
}
