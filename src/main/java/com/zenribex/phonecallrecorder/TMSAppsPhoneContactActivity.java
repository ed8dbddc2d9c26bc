/*
 * Shows the device's phone numbers in a list and, depending on the launching intent, either
 * attaches one tapped contact to a recording or lets the user tick several contacts. Ticked
 * contacts are then written to the IgnoreContactName table or returned to the caller as the
 * "contactInfo" extra. onCreate reads the extras, builds the views and listeners, loads the
 * contacts and binds a ContactAdapter. The search box swaps in an adapter over filteredContacts.
 * Selection lives on the Contact objects themselves, which both lists share, so the add button can
 * read whichever list is active.
 */
package com.zenribex.phonecallrecorder;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class TMSAppsPhoneContactActivity extends AppCompatActivity {

	/**
	 * Full list loaded once in onCreate. filteredContacts holds references to these same Contact
	 * objects, so a selected flag set through either list is visible in both.
	 */
	private ArrayList<Contact> contacts = null;
	private ArrayList<Contact> filteredContacts = null;
	private ArrayList<Contact> selectedContacts = null;
	boolean[] checkedItems;
	private ContactAdapter adapter = null;
	private ListView listView = null;
	private Button addButton = null;
	private String contactAction = null;
	/**
	 * These flags only ever go from true to false. After one successful pass they stay false for
	 * the rest of the activity's life.
	 */
	private boolean noSelection = true;
	private boolean noAddSelection = true;
	int recordingId;
	String tableName;
	private Intent intent;
	/**
	 * Read from the SET_CONTACT extra before initViews runs, because initViews uses it to hide the
	 * button bar.
	 */
	boolean setContactMode = false;
	private AdView adView;
	SearchView searchView;
	String searchQuery;

	/**
	 * Must run after setContentView. In set-contact mode it hides btnContainer, so the add button
	 * is not shown there.
	 */
	private void initViews() 
	{
		try
		{
			contacts = new ArrayList<Contact>();
			listView = (ListView) findViewById(R.id.phone_contact_list);
			addButton = (Button) findViewById(R.id.button_add);
			filteredContacts = new ArrayList<Contact>();
			if(setContactMode){
				LinearLayout container = (LinearLayout) findViewById(R.id.btnContainer);
				container.setVisibility(View.GONE);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Phone.CONTENT_URI yields one row per phone number, so a person with two numbers becomes two
	 * entries. The do-while body runs once even on an empty cursor. On an empty cursor the read
	 * throws, the per-row catch handles it and nothing is added.
	 */
	private ArrayList<Contact> loadContacts() {
		String phoneNumber = null;
		final ArrayList<Contact> contactList = new ArrayList<Contact>();
		Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] PROJECTION = new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID
		};

		Cursor c = getContentResolver().query(CONTENT_URI, PROJECTION, null,
				null, null);
		final int contactNameColumn = c
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		final int contactNumberColumn = c
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		final int contactImageColumn = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
		c.moveToFirst();
		do {
			try{
				Contact contact = new Contact();
				final String contactName = c.getString(contactNameColumn);
				contact.setName(contactName);
				phoneNumber = c.getString(contactNumberColumn);
				contact.setNumber(phoneNumber);
				contact.setPhotoId(c.getInt(contactImageColumn));
				if(AppConfig.debug)
				{
					Log.e("Name new:", contactName);
					Log.e("Number new:", "::" + phoneNumber);
				}
				contact.setSelected(false);
				contactList.add(contact);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
		} while (c.moveToNext());
		c.close();

		return contactList;
	}
	
	/**
	 * Returns false only when a row with exactly this number string exists, so "+15551234" and
	 * "5551234" count as different numbers. Any exception falls through to true.
	 */
	private boolean isNotBlocked(String number)
	{
		try
		{
			String findBlockedContacts = "Select Number from IgnoreContactName where Number = ?";
			CallRecordingDatabase dbHelper = new CallRecordingDatabase(this.getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor c = db.rawQuery(findBlockedContacts, new String[] { number });
			if (c != null) {
				int counts = c.getCount();
				if (counts > 0) {
					c.close();
					db.close();
					return false;
				}
				c.close();
			}
			db.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return true;
	}

	private void setListeners() 
	{
		try
		{
			// In set-contact mode, a tap passes the contact, TABLE_NAME and RECORDING_ID to
			// ContactBlocker.setContact and closes the screen on success. In other modes a tap
			// toggles the row's checkbox.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) 
				{
					try
					{
						if(setContactMode){
							Contact contact = adapter.getItem(position);
							if(new ContactBlocker().setContact(TMSAppsPhoneContactActivity.this.getApplicationContext(), tableName, recordingId, contact.getName(), contact.getNumber())){
								Toast.makeText(TMSAppsPhoneContactActivity.this, "Contact has been set successfully", Toast.LENGTH_SHORT).show();
								finish();
							}
							else{
								Toast.makeText(TMSAppsPhoneContactActivity.this, "Oops! something went wrong.", Toast.LENGTH_SHORT).show();
							}
						} else {
							CheckBox checkBox = (CheckBox) view
									.findViewById(R.id.checkBox_contact);
							// The tag is the Contact that getView bound to this row, so the toggle
							// updates the model and survives row recycling.
							Contact contact = (Contact) checkBox.getTag();

							if (checkBox.isChecked()) {
								checkBox.setChecked(false);
								contact.setSelected(false);
							} else {
								checkBox.setChecked(true);
								contact.setSelected(true);
							}
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}                
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		// The "contact" extra picks the action. Unless it equals "addContact", ticked contacts go
		// through blockContact. Otherwise they are returned to the caller. In both branches
		// filteredContacts is used when non-empty, else the full list.
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(contactAction == null || !contactAction.contentEquals("addContact"))
				{
					ArrayList<Contact> contactList = contacts;
					// A search that matched nothing leaves filteredContacts empty. The button then
					// walks the full list, so contacts ticked before the search are still
					// processed although none are on screen. An empty query matches every name,
					// making the filtered list equal to the full one.
					if(filteredContacts.size() != 0)
					{
						int size = filteredContacts.size();
						if (size > 0) 
						{
							try
							{
								for (int ii = 0; ii < size; ii++) 
								{
									Contact contact = filteredContacts.get(ii);
									if (contact.isSelected()) 
									{
										String name = contact.getName();
										String number = contact.getNumber();
										// blockContact skips numbers already stored and shows a
										// toast instead. Even so, noSelection becomes false and
										// the screen closes.
										blockContact(name, number);
										noSelection = false;
									}

								}
								if(!noSelection)
									finish();
							}
							catch (Exception ex) 
							{
								ex.printStackTrace();
							}
						}
						if (noSelection) 
						{
							Toast.makeText(TMSAppsPhoneContactActivity.this,
									"Select an item", Toast.LENGTH_SHORT)
									.show();
						}
					} 
					else 
					{
						try
						{
							int size = contacts.size();
							if (size > 0) 
							{
								for (int ii = 0; ii < size; ii++) 
								{
									Contact contact = contactList.get(ii);
									if (contact.isSelected()) 
									{
										String name = contact.getName();
										String number = contact.getNumber();
										blockContact(name, number);
										noSelection = false;
									}

								}
								if(!noSelection)
									finish();
							}
							if (noSelection) 
							{
								Toast.makeText(TMSAppsPhoneContactActivity.this,
										"Select an item", Toast.LENGTH_SHORT)
										.show();
							}
						} 
						catch (Exception ex) 
						{
							ex.printStackTrace();
						}
					}
				}
				else
				{
					try
					{
						ArrayList<Contact> contactList = contacts;
						// Rebuilt on every click, so a failed earlier attempt leaves nothing
						// behind.
						selectedContacts = new ArrayList<Contact>();
						if(filteredContacts.size() == 0)
						{
							int size = contacts.size();
							if (size > 0) 
							{
								for (int ii = 0; ii < size; ii++) 
								{
									Contact contact = contactList.get(ii);
									if (contact.isSelected()) 
									{
										selectedContacts.add(contact);
										noAddSelection = false;
									}

								}
								if(!noAddSelection)
								{
									// An ArrayList goes into the intent as a Serializable extra,
									// so every Contact inside it must be serializable when the
									// result is delivered.
									intent.putExtra("contactInfo", selectedContacts);
									// Result code 1, not RESULT_OK (-1), so the caller has to test
									// for 1.
									setResult(1, intent);
									finish();
								}
								if (noAddSelection) 
								{
									Toast.makeText(TMSAppsPhoneContactActivity.this, "Atleast select a conatct", Toast.LENGTH_SHORT).show();
								}
							}
						}
						else
						{
							int size = filteredContacts.size();
							if (size > 0) 
							{
								for (int ii = 0; ii < size; ii++) 
								{
									Contact contact = filteredContacts.get(ii);
									if (contact.isSelected()) 
									{
										selectedContacts.add(contact);
										noAddSelection = false;
									}

								}
								if(!noAddSelection)
								{
									intent.putExtra("contactInfo", selectedContacts);
									setResult(1, intent);
									finish();
								}
							}
							if (noAddSelection) 
							{
								Toast.makeText(TMSAppsPhoneContactActivity.this, "Atleast select a conatct", Toast.LENGTH_SHORT).show();
							}
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		});
	}

	@SuppressLint("NewApi")
	private void setupSearch(MenuItem item) 
	{ 
		SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() 
		{ 
			@Override
			public boolean onQueryTextChange(String query)
			{
				try
				{ 
					// keep the contacts whose name starts with the query, ignoring case
					int textLength = query.length();
					// Cleared and refilled in place, so the add button keeps seeing the same list
					// object.
					filteredContacts.clear();
					for(int i = 0 ; i < contacts.size() ; i++) {
						String contactName = contacts.get(i).getName().toString();
						// Names shorter than the query are skipped so subSequence stays in range.
						// Example: for query "ann" (length 3), "Al" is skipped and "Annie" gives
						// "Ann", which matches ignoring case.
						if(textLength <= contactName.length()){
							if(query.equalsIgnoreCase((String) contactName.subSequence(0,textLength)))
								filteredContacts.add(contacts.get(i));
						}
					}

					// A new adapter is built on every keystroke. Its constructor reallocates
					// checkedItems to the filtered size.
					adapter = new ContactAdapter(
							TMSAppsPhoneContactActivity.this, R.layout.activity_contact_list, filteredContacts, setContactMode);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				return true; 
			} 

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Submitting only echoes the query, since filtering already happens on each
				// change.
				Toast.makeText(getApplicationContext(),
						query, Toast.LENGTH_SHORT).show();
				return true;
			} 
		}; 

		searchView.setOnQueryTextListener(listener);
	}

	/**
	 * Inserts a Name/Number row only when the number is not yet in IgnoreContactName. If opening
	 * the database fails, db stays null, the insert throws into the second catch and nothing is
	 * written.
	 */
	protected void blockContact(String name, String number)
	{
		if(isNotBlocked(number))
		{
			SQLiteDatabase db = null;
			try 
			{
				CallRecordingDatabase dbHelper = new CallRecordingDatabase(this.getBaseContext());
				db = dbHelper.getWritableDatabase();
			}
			catch(Exception e)
			{
				if(AppConfig.debug)
					Log.e(TMSAppsPhoneContactActivity.class.getName(), "Error: " + e.getMessage());
			}
			try
			{
				ContentValues values = new ContentValues();

				values.put("Name", name);
				values.put("Number", number);
				db.insert("IgnoreContactName", null, values);
				db.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			// Shown for duplicates. The caller still treats the contact as processed.
			Toast.makeText(TMSAppsPhoneContactActivity.this.getApplicationContext(), name + " is already blocked contact", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		try
		{
			super.onBackPressed();
			this.finish();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Any exception aborts the remaining setup and is only printed, so later steps such as adapter
	 * binding may not happen. The listeners set before loading read the fields only when clicked,
	 * which makes that order workable.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			intent = getIntent();
			setContactMode = intent.getBooleanExtra("SET_CONTACT", false);
			// -1 when the extra is absent.
			recordingId = intent.getIntExtra("RECORDING_ID", -1);
			tableName = intent.getStringExtra("TABLE_NAME");
			setContentView(R.layout.activity_phone_contact_above_gingerberd);
			initViews();
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) 
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.show();
			}
			setListeners();
			
			// Admob Ads Integration
			this.adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			this.adView.loadAd(adRequest);
			SpeakerphoneHelper.onAudioReset(this);
			// loadContacts returns a new list or throws, so this branch runs whenever loading
			// succeeds.
			if ((contacts = loadContacts()) != null) {
				adapter = new ContactAdapter(this, R.layout.activity_contact_list, contacts, setContactMode);
				listView.setAdapter(adapter);
				((SideBar) findViewById(R.id.sideBar)).setListView(listView);
			}

			// Read last, but only the add button's click handler uses it, so the late assignment
			// is enough.
			contactAction = intent.getStringExtra("contact");
		}
		catch(Exception ex)
		{
			try 
			{
				ex.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The search menu is inflated only while searchQuery is null.
		if(searchQuery == null)
		{
			try
			{
				this.getMenuInflater().inflate(R.menu.phone_contact, menu);

				MenuItem searchItem = menu.findItem(R.id.item_search);
				searchView = (SearchView)searchItem.getActionView();

				searchView.setQueryHint("Search Name");

				setupSearch(searchItem);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return true;
	}

	@Override
	protected void onDestroy() 
	{
		// Forwarding the lifecycle lets the ad view pause, resume and be destroyed with the
		// activity.
		this.adView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int itemId = item.getItemId();
		// Home finishes the activity instead of navigating up. The method returns true for every
		// item, marking each as handled.
		if (itemId == android.R.id.home) 
		{
			finish();
		}
		return true;
	}

	@Override
	protected void onPause() 
	{
		this.adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.adView.resume();
	}

	/**
	 * Backed directly by the passed list, so it shows changes made to that list. hideCheckBoxes is
	 * true in set-contact mode, where a tap selects the contact outright.
	 */
	class ContactAdapter extends ArrayAdapter<Contact> implements
	SectionIndexer {
		private final ArrayList<Contact> contacts;
		private boolean hideCheckBoxes;

		public ContactAdapter(Context context, int rowLayoutId,
				ArrayList<Contact> contacts, boolean hideCheckBoxes) 
		{
			super(context, rowLayoutId, contacts);
			this.contacts = contacts;
			checkedItems = new boolean[contacts.size()];
			this.hideCheckBoxes = hideCheckBoxes;
		}

		/**
		 * Looks up a ContactsContract.Data row whose _ID equals the given PHOTO_ID and decodes its
		 * PHOTO blob. It returns null for no row, a null blob or any exception. It runs on every
		 * getView call, so each bind queries the provider and decodes on the calling thread.
		 */
		private Bitmap loadContactPhoto(int contactId) 
		{
			try
			{
				byte[] data = null;
				Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, BaseColumns._ID + "=?", new String[] {Integer.toString(contactId)}, null);

				if(cursor != null)
				{
					if(cursor.moveToFirst())
					{
						data = cursor.getBlob(0);
					}

					cursor.close();
				}                

				if(data != null)
					return BitmapFactory.decodeByteArray(data, 0 , data.length);
				else
					return null;
			}
			catch(Exception ex)
			{
				return null;
			}
		}

		@Override
		public Contact getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		public class ViewHolder {
			LinearLayout sectionView;
			TextView nameView;
			CheckBox checkBox;
			ImageView photoView;
			TextView numberView;
		}

		@Override
		@SuppressLint("DefaultLocale")
		public int getPositionForSection(int section) {
			if(section == '#'){
				return 0;
			}
			for (int j = 0; j < contacts.size(); j++) {
				String c = contacts.get(j).getName().toUpperCase();
				// returning first Alphabet of element in the list
				char firstChar = c.charAt(0);
				if (firstChar == section)
					return j;
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try
			{
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();

					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.activity_contact_list,
							null);

					holder.sectionView = (LinearLayout) convertView.findViewById(R.id.section);
					holder.nameView = (TextView) convertView.findViewById(R.id.textView);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.checkBox_contact);
					holder.photoView = (ImageView) convertView.findViewById(R.id.imageView1);
					holder.photoView.setClipToOutline(true);
					holder.numberView = (TextView) convertView.findViewById(R.id.textPhoneNumber);
					convertView.setTag(holder);

					holder.checkBox.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							CheckBox checkBox = (CheckBox) v;
							Contact contact = (Contact) checkBox.getTag();
							contact.setSelected(checkBox.isChecked());
						}
					});
				} else
					holder = (ViewHolder) convertView.getTag();

				Contact contact = contacts.get(position);
				holder.nameView.setText(contact.getName());
				// setChecked does not fire the OnClickListener, so rebinding a row never changes
				// the contact's selected flag.
				holder.checkBox.setChecked(contact.isSelected());
				holder.checkBox.setTag(contact);
				holder.numberView.setText(contact.getNumber());
				
				// Rows without a photo get their image cleared, so a recycled row does not keep
				// the previous contact's picture.
				Bitmap contactImage = loadContactPhoto(contact.getPhotoId());
				if (contactImage != null) 
				{
					holder.photoView.setImageBitmap(contactImage);
				}
				else
				{
					holder.photoView.setImageDrawable(null);
				}

				// Visibility is never set back to VISIBLE. Each adapter has a fixed flag, so all
				// rows within one adapter stay consistent.
				if (hideCheckBoxes) 
				{
					holder.checkBox.setVisibility(View.GONE);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return convertView;
		}
	}
}
