/*
 * checks the contact screen: the details it shows and the rows it hides, the intent each row
 * starts when tapped, the contact insert from the options menu, and a toast for a link no app can
 * open.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents.Insert;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	/**
	 * a new activity is set up for each test, since JUnit creates a new instance of the class per
	 * test.
	 */
	private final Contact29757 contact = Robolectric.setupActivity(Contact29757.class);

	/**
	 * a hidden view gives null, so a hidden row would make a compared string contain "null".
	 */
	private String text(int id) {
		TextView view = contact.findViewById(id);
		return view.isShown() ? view.getText().toString() : null;
	}

	/**
	 * returns the activity the tap started, or null if it started none.
	 */
	private Intent tap(int id) {
		contact.findViewById(id).performClick();
		return shadowOf(contact).getNextStartedActivity();
	}

	@Test
	public void showsTheDetailsAndHidesEmptyRows() {
		assertEquals("Contact Us", contact.getTitle().toString());
		assertEquals("Gending Gamelan Jawa", text(R.id.title));
		assertEquals("+62 274 512345 Work", text(R.id.phone1) + " " + text(R.id.phone1Label));
		// the empty second phone row is removed from the layout, while the third phone's icon is
		// INVISIBLE and keeps its space.
		assertEquals(View.GONE, contact.findViewById(R.id.phone2Layout).getVisibility());
		assertEquals("+62 812 3456 7890 Mobile", text(R.id.phone3) + " " + text(R.id.phone3Label));
		assertEquals("+62 274 512346 Studio", text(R.id.phone4) + " " + text(R.id.phone4Label));
		assertEquals(View.INVISIBLE, contact.findViewById(R.id.phone3Icon).getVisibility());
		assertEquals("gamelan@example.com", text(R.id.email));
		assertEquals("https://www.example.com/gamelan", text(R.id.website));
		assertEquals("Jl. Malioboro 1, Yogyakarta 55271, Indonesia", text(R.id.addressText));
		assertEquals("Questions or wishes for new gending? Call, write or visit us.", text(R.id.description));
	}

	@Test
	public void tappingARowDialsMailsBrowsesOrMaps() {
		Intent dial = tap(R.id.phone3Layout);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// the tel data is compared as scheme and scheme-specific part, with the number's spaces as
		// shown on screen.
		assertEquals("tel:+62 812 3456 7890", dial.getData().getScheme() + ":" + dial.getData().getSchemeSpecificPart());
		Intent mail = tap(R.id.emailLayout);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("gamelan@example.com", mail.getData().getSchemeSpecificPart());
		Intent web = tap(R.id.websiteLayout);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.example.com/gamelan", web.getDataString());
		Intent map = tap(R.id.addressLayout);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// the map intent gives the coordinates and repeats them in the query with the contact's
		// name as the label.
		assertEquals("geo:-7.7925,110.3658?q=-7.7925,110.3658(Gending Gamelan Jawa)", map.getData().getScheme() + ":" + map.getData().getSchemeSpecificPart());
	}

	@Test
	public void addContactInsertsNamePhonesEmailAndAddress() {
		// the menu is filled by the activity's own onCreateOptionsMenu, and the add_contact item
		// is handed straight to its handler.
		RoboMenu menu = new RoboMenu(contact);
		contact.onCreateOptionsMenu(menu);
		contact.onOptionsItemSelected(menu.findItem(R.id.add_contact));
		Intent insert = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
		assertEquals("Contact Us", insert.getStringExtra(Insert.NAME));
		assertEquals("+62 274 512345", insert.getStringExtra(Insert.PHONE));
		// 3 and 2 are the platform's phone types for work and mobile, matching the Work and Mobile
		// labels, while the third phone's type goes as its label text.
		assertEquals(3, insert.getIntExtra(Insert.PHONE_TYPE, 0));
		assertEquals("+62 812 3456 7890", insert.getStringExtra(Insert.SECONDARY_PHONE));
		assertEquals(2, insert.getIntExtra(Insert.SECONDARY_PHONE_TYPE, 0));
		assertEquals("+62 274 512346", insert.getStringExtra(Insert.TERTIARY_PHONE));
		assertEquals("Studio", insert.getStringExtra(Insert.TERTIARY_PHONE_TYPE));
		assertEquals("gamelan@example.com", insert.getStringExtra(Insert.EMAIL));
		assertEquals("Jl. Malioboro 1, Yogyakarta 55271, Indonesia", insert.getStringExtra(Insert.POSTAL));
	}

	@Test
	public void websiteWithNoAppToOpenItShowsNoAppFound() {
		// with checkActivities on, starting an activity no app resolves throws, and the screen
		// answers with the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		contact.findViewById(R.id.websiteLayout).performClick();
		assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
	}
}
