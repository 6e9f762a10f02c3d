/*
 * Robolectric tests of the Dashboard activity. They check that its list shows five titled rows in
 * a fixed order and that tapping a row starts the matching activity. They also check that the
 * share menu item starts a chooser wrapping a plain-text send intent, and that the checkbox
 * preference's title view may span more than one line. Each test builds a fresh activity with
 * setupActivity, which takes it through create, start and resume.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/**
	 * Rows are read from the first child of the view with id recycler, not from that view itself,
	 * so every test that uses this helper depends on that nesting.
	 */
	private static ViewGroup rows(Dashboard dashboard) {
		return (ViewGroup) ((ViewGroup) dashboard.findViewById(R.id.recycler)).getChildAt(0);
	}

	@Test
	public void listsTheFiveScreensByTitle() {
		Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
		ViewGroup rows = rows(dashboard);
		String[] titles = { "Gending Classics", "Gamelan Favourites", "Javanese Songs", "Gamelan Player", "Contact Us" };
		assertEquals(titles.length, rows.getChildCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void tappingAnEntryStartsItsScreen() {
		Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
		// Index 4 is the fifth title, Contact Us, whose screen must be Contact29757 in the
		// Dashboard's package; getNextStartedActivity returns the intent Robolectric recorded
		// rather than launching it.
		rows(dashboard).getChildAt(4).performClick();
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Dashboard.class.getPackage().getName() + ".Contact29757", started.getComponent().getClassName());
	}

	@Test
	public void shareSendsATextShareIntent() {
		Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
		assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		// The activity starts a chooser, so the send intent is read back from the chooser's
		// EXTRA_INTENT extra.
		Intent chooser = shadowOf(dashboard).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The shared text must contain details?id= followed by the app's own package name.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + dashboard.getPackageName()));
	}

	@Test
	public void checkboxPreferenceTitleMayWrap() {
		CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
		preference.setTitle("A long title that needs more than one line to be read whole");
		// With no view to reuse, getView inflates a new one; the assertion needs its title
		// TextView to allow more than one line.
		View view = preference.getView(null, new LinearLayout(RuntimeEnvironment.getApplication()));
		assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
	}
}
