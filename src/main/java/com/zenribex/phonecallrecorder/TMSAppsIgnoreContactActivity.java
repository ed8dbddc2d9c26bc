/*
 * Shows the contacts in the IgnoreContactName table and lets the user add or remove them.
 * loadIgnoredContacts fills two parallel lists in cursor order: contactIds, used for deletes, and
 * display labels. Because of this, a tapped row's position selects its ContactId. New contacts are
 * added on the contact-picker screen, and the list is rebuilt in onResume so they appear on
 * return.
 */
package com.zenribex.phonecallrecorder;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class TMSAppsIgnoreContactActivity extends AppCompatActivity {

	private ListView ignoreList;
	private ArrayList<String> contactIds = new ArrayList<String>();

	private void loadIgnoredContacts() {
		ArrayList<String> labels = new ArrayList<String>();
		// Cleared first so repeated loads don't append stale ids, which keeps each index aligned
		// with the fresh labels.
		contactIds.clear();
		SQLiteDatabase db = new CallRecordingDatabase(this).getWritableDatabase();
		Cursor c = db.rawQuery("SELECT ContactId, Name, Number FROM IgnoreContactName", null);
		while (c.moveToNext()) {
			contactIds.add(c.getString(0));
			// Each label has two lines: a contact named Ann with number 555 shows as "Ann" above
			// "555".
			labels.add(c.getString(1) + "\n" + c.getString(2));
		}
		c.close();
		db.close();
		ignoreList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ignore_contact);
		ignoreList = (ListView) findViewById(R.id.ignore_list);

		// contacts chosen there are written to the ignore list by that screen
		findViewById(R.id.button_add_ignore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TMSAppsIgnoreContactActivity.this, TMSAppsPhoneContactActivity.class));
			}
		});

		// a tap takes the contact off the list
		ignoreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SQLiteDatabase db = new CallRecordingDatabase(TMSAppsIgnoreContactActivity.this).getWritableDatabase();
				// Every row with that ContactId is deleted. The list is then reloaded so positions
				// match the table again.
				db.delete("IgnoreContactName", "ContactId = ?", new String[] { contactIds.get(position) });
				db.close();
				loadIgnoredContacts();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadIgnoredContacts();
	}
}
