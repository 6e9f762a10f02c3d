/*
 * Shows a contact card built from string resources. onCreate reads each phone number, e-mail,
 * website, address and description, and shows only the rows whose string is non-empty. Taps on
 * those rows dial, compose mail, open the URL or show a map through IntentLauncher. Separators
 * appear only between groups that both have content. The options menu's add-contact item puts the
 * same values into a contacts insert intent, using nextPhoneKey and nextPhoneTypeKey to fill up to
 * three phone slots and labelToPhoneType to map each label to a phone type.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

// Activity class
public class Contact29757 extends AndromoActivity 
{
	// -- data members
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
	/**
	 * Set when the options menu is inflated; holds the add-contact entry of that menu.
	 */
	private MenuItem addContactItem;
	
	// the icon color, -1 until it has been determined
	int iconColor = -1;

	private int pendingIndex = -1;

	// -- static helper methods
	
	// gets the key to be used for the next number
	private static String nextPhoneKey(String key)
	{
		String result;
		// Steps through the three phone slots: "" gives "phone", "phone" gives "secondary_phone",
		// and "secondary_phone" gives "tertiary_phone"; any later or unknown key stays at
		// "tertiary_phone", so a fourth call returns the third slot again.
		if (key.equals(""))
			result = "phone";
		else if (key.equals("phone"))
			result = "secondary_phone";
		else if (key.equals("secondary_phone"))
			result = "tertiary_phone";
		else
			result = "tertiary_phone";
		return result;
	}

	// gets the key of the given type to be used for the next number
	private static String nextPhoneTypeKey(String key)
	{
		String result;
		// Uses the same slot sequence as nextPhoneKey but for the type keys; callers advance both
		// together so a number and its type land in the same slot.
		if (key.equals(""))
			result = "phone_type";
		else if (key.equals("phone_type"))
			result = "secondary_phone_type";
		else if (key.equals("secondary_phone_type"))
			result = "tertiary_phone_type";
		else
			result = "tertiary_phone_type";
		return result;
	}

	// converts a phone type label to its associated phone type as defined in ContactsContract.CommonDataKinds.Phone
	private int labelToPhoneType(String label)
	{
		// Starts as TYPE_CUSTOM, which callers take as the signal to store the label text itself
		// instead of a type constant.
		int result = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		// Labels are compared with the localized resource strings, so matching follows the current
		// locale; an empty label counts as work, not custom, and any other unmatched text keeps
		// TYPE_CUSTOM.
		if (label.equals(getString(R.string.contact_us_phone_label_work)))
			result = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		else if (label.equals(getString(R.string.contact_us_phone_label_home)))
			result = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		else if (label.equals(getString(R.string.contact_us_phone_label_mobile)))
			result = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		else if (label.equals(getString(R.string.contact_us_phone_label_fax)))
			result = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
		else if (label.equals(""))
			result = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		return result;
	}

	// -- protected helpers

	// tints all icons with the given color
	@Override
	protected final void updateIconColors(int themedColor, int originalColor)
	{
		// A color of 0 leaves every icon untinted; SRC_IN replaces each icon's color while keeping
		// its alpha shape, and views absent from the layout are skipped by the null checks.
		if (themedColor != 0)
		{
			ImageView view = (ImageView)findViewById(R.id.phone1Icon);
			if (view != null)
				view.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
			view = (ImageView)findViewById(R.id.phone2Icon);
			if (view != null)
				view.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
			view = (ImageView)findViewById(R.id.phone3Icon);
			if (view != null)
				view.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
			view = (ImageView)findViewById(R.id.phone4Icon);
			if (view != null)
				view.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
			view = (ImageView)findViewById(R.id.emailIcon);
			if (view != null)
				view.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
			view = (ImageView)findViewById(R.id.websiteIcon);
			if (view != null)
				view.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
			view = (ImageView)findViewById(R.id.addressIcon);
			if (view != null)
				view.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// applies the "none" mode through the shared helper
	@Override
	protected final boolean checkNavigation()
	{
		// Delegates to the static helper, which all instances of this activity share, passing the
		// "none" mode and returning its result unchanged.
		return helper.handle(this, "none");
	}

	// the list of all activities of this app
	@Override
	public final String[] getActivityClasses() 
	{
		// The class list is read from an array resource, so the set of activities is defined in
		// resources rather than in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// returns the type name of this activity
	@Override
	protected final String getActivityType()
	{
		return "Contact";
	}

	// returns the activity title
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Contact29757_activity_title);
	}

	// sets the content view
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.contact_us_main);
	}

	// refreshes the activity and its ad banner
	@Override
	public final void loadAds()
	{
		// Base loading runs first, then the banner is loaded into this layout's ad container;
		// onCreate loads the same banner as well.
		super.loadAds();
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// -- public overrides

	// called if the back button has been pressed
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	// creates the activity and its layout
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// determine the icon color
		if (iconColor == -1)
			iconColor = ActivityMenuHelper.getIconColor(this);

		// update title bar's text
		setActivityTitle(R.string.Contact29757_activity_title);

		// update static title text
		String title = getString(R.string.Contact29757_title);
		// An empty title string leaves the title view as the layout defines it; the same string is
		// later used as the map marker text.
		if (!title.equals(""))
		{
			final TextView titleView = (TextView)findViewById(R.id.title);
			if (titleView != null)
			{
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			}
		}

		// Each field counts as visible only when its resource string is non-empty; these flags
		// decide both which rows are shown and which separators appear.
		final String phone1 = getString(R.string.Contact29757_phone1);
		boolean phone1Visible = !phone1.equals("");
		final String phone2 = getString(R.string.Contact29757_phone2);
		boolean phone2Visible = !phone2.equals("");
		final String phone3 = getString(R.string.Contact29757_phone3);
		boolean phone3Visible = !phone3.equals("");
		final String phone4 = getString(R.string.Contact29757_phone4);
		boolean phone4Visible = !phone4.equals("");
		final String email = getString(R.string.Contact29757_email);
		boolean emailVisible = !email.equals("");
		final String website = getString(R.string.Contact29757_website_url);
		boolean websiteVisible = !website.equals("");
		final String addressText = getString(R.string.Contact29757_address_text);
		boolean addressVisible = !addressText.equals("");

		String description = getString(R.string.Contact29757_description);
		boolean descriptionVisible = !description.equals("");

		TextView view;
		RelativeLayout layout;
		// A row is filled only if its layout exists; the number string is captured by the click
		// listener, so a tap dials exactly the text that is displayed.
		if (phone1Visible)
		{
			layout = (RelativeLayout)findViewById(R.id.phone1Layout);
			view = (TextView)findViewById(R.id.phone1);
			final TextView labelView = (TextView)findViewById(R.id.phone1Label);
			final ImageView iconView = (ImageView)findViewById(R.id.phone1Icon);
			if (layout != null)
			{
				layout.setVisibility(View.VISIBLE);
				if (view != null)
					view.setText(phone1);
				String label = getString(R.string.Contact29757_phone1_label);
				if (labelView != null)
					labelView.setText(label);

				// dial the number on tap
				layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public final void onClick(View v) 
					{
						IntentLauncher.dialPhone(Contact29757.this, phone1);
					}
				});
			}
		}
		if (phone2Visible)
		{
			layout = (RelativeLayout)findViewById(R.id.phone2Layout);
			view = (TextView)findViewById(R.id.phone2);
			final TextView labelView = (TextView)findViewById(R.id.phone2Label);
			final ImageView iconView = (ImageView)findViewById(R.id.phone2Icon);
			if (layout != null)
			{
				layout.setVisibility(View.VISIBLE);
				if (view != null)
					view.setText(phone2);
				String label = getString(R.string.Contact29757_phone2_label);
				if (labelView != null)
					labelView.setText(label);
				// Only the first visible phone row gets its icon revealed here: phone2's icon
				// appears only when phone1 is hidden. For example, with numbers in slots 2 and 3
				// only, the icon shows on slot 2 alone.
				if (iconView != null)
					if (!phone1Visible)
						iconView.setVisibility(View.VISIBLE);

				// dial the number on tap
				layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public final void onClick(View v) 
					{
						IntentLauncher.dialPhone(Contact29757.this, phone2);
					}
				});
			}
		}
		if (phone3Visible)
		{
			layout = (RelativeLayout)findViewById(R.id.phone3Layout);
			view = (TextView)findViewById(R.id.phone3);
			final TextView labelView = (TextView)findViewById(R.id.phone3Label);
			final ImageView iconView = (ImageView)findViewById(R.id.phone3Icon);
			if (layout != null)
			{
				layout.setVisibility(View.VISIBLE);
				if (view != null)
					view.setText(phone3);
				String label = getString(R.string.Contact29757_phone3_label);
				if (labelView != null)
					labelView.setText(label);
				// Revealed only when neither earlier phone is visible, which continues the
				// first-visible-row rule.
				if (iconView != null)
					if (!phone1Visible && !phone2Visible)
						iconView.setVisibility(View.VISIBLE);

				// dial the number on tap
				layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public final void onClick(View v) 
					{
						IntentLauncher.dialPhone(Contact29757.this, phone3);
					}
				});
			}
		}
		if (phone4Visible)
		{
			layout = (RelativeLayout)findViewById(R.id.phone4Layout);
			view = (TextView)findViewById(R.id.phone4);
			final TextView labelView = (TextView)findViewById(R.id.phone4Label);
			final ImageView iconView = (ImageView)findViewById(R.id.phone4Icon);
			if (layout != null)
			{
				layout.setVisibility(View.VISIBLE);
				if (view != null)
					view.setText(phone4);
				String label = getString(R.string.Contact29757_phone4_label);
				if (labelView != null)
					labelView.setText(label);
				// Revealed only when all three earlier phones are hidden.
				if (iconView != null)
					if (!phone1Visible && !phone2Visible && !phone3Visible)
						iconView.setVisibility(View.VISIBLE);

				// dial the number on tap
				layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public final void onClick(View v) 
					{
						IntentLauncher.dialPhone(Contact29757.this, phone4);
					}
				});
			}
		}

		// update separator for phone group
		if ((phone1Visible || phone2Visible || phone3Visible || phone4Visible) &&
			(emailVisible || websiteVisible || addressVisible))
		{
			// The phone group separator appears only when at least one phone and at least one of
			// e-mail, website or address is visible, so it never follows the last group.
			View separator = findViewById(R.id.phoneSeparator);
			if (separator != null)
				separator.setVisibility(View.VISIBLE);
		}
		
		if (emailVisible)
		{
			layout = (RelativeLayout)findViewById(R.id.emailLayout);
			view = (TextView)findViewById(R.id.email);
			final ImageView iconView = (ImageView)findViewById(R.id.emailIcon);
			if (layout != null)
			{
				layout.setVisibility(View.VISIBLE);
				if (view != null)
					view.setText(email);

				// compose an e-mail on tap
				layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public final void onClick(View v) 
					{
						// Passes an empty subject and body, so only the recipient is prefilled.
						IntentLauncher.sendEmail(Contact29757.this, email, "", "");
					}
				});

				// update separator
				if (websiteVisible || addressVisible)
				{
					// This separator is shown only when a website or address row follows the
					// e-mail row.
					View separator = findViewById(R.id.emailSeparator);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
				}
			}
		}
		if (websiteVisible)
		{
			layout = (RelativeLayout)findViewById(R.id.websiteLayout);
			view = (TextView)findViewById(R.id.website);
			final ImageView iconView = (ImageView)findViewById(R.id.websiteIcon);
			if (layout != null)
			{
				layout.setVisibility(View.VISIBLE);
				if (view != null)
					view.setText(website);

				// open the website on tap
				layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public final void onClick(View v) 
					{
						// When no app can open the URL, a short toast is shown instead of letting
						// the exception escape the click handler.
						try
						{
							IntentLauncher.openUrl(Contact29757.this, website);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(Contact29757.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					}
				});

				// update separator
				if (addressVisible)
				{
					// This separator is shown only when an address row follows the website row.
					View separator = findViewById(R.id.websiteSeparator);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
				}
			}
		}
		if (addressVisible)
		{
			layout = (RelativeLayout)findViewById(R.id.addressLayout);
			view = (TextView)findViewById(R.id.addressText);
			final ImageView iconView = (ImageView)findViewById(R.id.addressIcon);
			if (layout != null)
			{
				// The address resource holds HTML markup; it is shown here as styled text, and it
				// is turned into plain text for map queries and for the contact intent.
				layout.setVisibility(View.VISIBLE);
				if (view != null)
					view.setText(Html.fromHtml(addressText));

				// show the address on a map on tap
				final String address = addressText;
				// When the coordinates string is non-empty the map opens at those coordinates;
				// otherwise the plain-text address is used for the lookup.
				final String coordinates = getString(R.string.Contact29757_address_coordinates);
				layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public final void onClick(View v) 
					{
						// The static page title labels the marker; if that title is empty, the
						// plain-text address is used instead.
						String markerTitle = title;
						if (markerTitle.equals(""))
							markerTitle = Html.fromHtml(address).toString();
						if (!coordinates.equals(""))
							IntentLauncher.showMapAt(Contact29757.this, coordinates, markerTitle);
						else
							IntentLauncher.showMapForAddress(Contact29757.this, Html.fromHtml(address).toString(), markerTitle);
					}
				});
			}
		}

		// update description
		if (descriptionVisible)
		{
			// The description separator is shown only when some row above it is visible; the
			// description itself is HTML and is shown as styled text.
			view = (TextView)findViewById(R.id.description);
			View separatorView = findViewById(R.id.descriptionSeparator);

			// add a separator
			if (phone1Visible || phone2Visible || phone3Visible || phone4Visible || emailVisible || websiteVisible || addressVisible)
			{
				if (separatorView != null)
					separatorView.setVisibility(View.VISIBLE);
			}
			if (view != null)
			{
				view.setVisibility(View.VISIBLE);
				view.setText(Html.fromHtml(description));
			}
		}

		// update the ad banner layout
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// creates the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_us_options_menu, menu);
		// Keeps the add-contact item from the inflated menu before the base class handles the same
		// menu.
		addContactItem = menu.findItem(R.id.add_contact);
		return super.onCreateOptionsMenu(menu);
	}

	// destroys the activity
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	// an option item has been selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		switch (item.getItemId()) 
		{
		// Builds an insert intent for the contacts app from the same string resources that
		// onCreate uses; a non-empty activity title fills both the name and the company.
		case R.id.add_contact:
			String phoneKey = "";
			String phoneTypeKey = "";
			Intent contactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);	
			String title = getString(R.string.Contact29757_activity_title);
			if (!title.equals(""))
			{
				contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, title);
				contactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, title);
			}
	
			// phoneKey and phoneTypeKey start empty and advance once for each non-empty number, so
			// numbers fill slots in order without gaps. For example, with phone1 and phone3 set
			// and phone2 empty, phone1 goes to "phone" and phone3 to "secondary_phone".
			int phoneCount = 0;
			final String phone1 = getString(R.string.Contact29757_phone1);
			if (!phone1.equals(""))
			{
				final String phone1Label = getString(R.string.Contact29757_phone1_label);
				phoneKey = nextPhoneKey(phoneKey);
				phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
				contactIntent.putExtra(phoneKey, phone1);
				// A known label is stored as its type constant; a custom label is stored as its
				// own text under the same type key.
				int phoneType = labelToPhoneType(phone1Label);
				if (phoneType != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
					contactIntent.putExtra(phoneTypeKey, phoneType);
				else
					contactIntent.putExtra(phoneTypeKey, phone1Label);
				phoneCount++;
			}
			final String phone2 = getString(R.string.Contact29757_phone2);
			if (!phone2.equals(""))
			{
				final String phone2Label = getString(R.string.Contact29757_phone2_label);
				phoneKey = nextPhoneKey(phoneKey);
				phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
				contactIntent.putExtra(phoneKey, phone2);
				int phoneType = labelToPhoneType(phone2Label);
				if (phoneType != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
					contactIntent.putExtra(phoneTypeKey, phoneType);
				else
					contactIntent.putExtra(phoneTypeKey, phone2Label);
				phoneCount++;
			}
			final String phone3 = getString(R.string.Contact29757_phone3);
			if (!phone3.equals(""))
			{
				final String phone3Label = getString(R.string.Contact29757_phone3_label);
				phoneKey = nextPhoneKey(phoneKey);
				phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
				contactIntent.putExtra(phoneKey, phone3);
				int phoneType = labelToPhoneType(phone3Label);
				if (phoneType != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
					contactIntent.putExtra(phoneTypeKey, phoneType);
				else
					contactIntent.putExtra(phoneTypeKey, phone3Label);
				phoneCount++;
			}
			final String phone4 = getString(R.string.Contact29757_phone4);
			// The intent offers three phone slots, so the fourth number is skipped once three are
			// placed; otherwise nextPhoneKey would return "tertiary_phone" again and overwrite the
			// third number.
			if ((phoneCount < 3) && !phone4.equals(""))
			{
				final String phone4Label = getString(R.string.Contact29757_phone4_label);
				phoneKey = nextPhoneKey(phoneKey);
				phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
				contactIntent.putExtra(phoneKey, phone4);
				int phoneType = labelToPhoneType(phone4Label);
				if (phoneType != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
					contactIntent.putExtra(phoneTypeKey, phoneType);
				else
					contactIntent.putExtra(phoneTypeKey, phone4Label);
				phoneCount++;
			}
			final String email = getString(R.string.Contact29757_email);
			if (!email.equals(""))
			{
				// The e-mail is always stored as a work address.
				contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
				contactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			}
			final String addressText = getString(R.string.Contact29757_address_text);
			if (!addressText.equals(""))
			{
				// Markup is stripped so the contact stores plain address text, stored as a work
				// address.
				contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, Html.fromHtml(addressText).toString());
				contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
			}
			
			try
			{
				// If no contacts app can handle the insert intent, a toast is shown; either way
				// the item counts as handled.
				startActivity(contactIntent);
			}
			catch (ActivityNotFoundException anfe)
			{
				Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
			}
			return true;
		default:
		}
		// Any other item falls through to the base activity's handling.
		return super.onOptionsItemSelected(item);
	}

	// pauses the activity
	@Override
	public void onPause() 
	{
		super.onPause();
	}

	// continues the activity
	@Override
	public void onResume() 
	{
		super.onResume();
	}

	// starts the activity
	@Override
	public void onStart() 
	{
		super.onStart();
	}

	// stops the activity
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
