/*
 * Lists the saved favourite call records and opens the audio player for the one tapped. The list
 * is loaded from the favourite table in onResume rather than onCreate, so changes made on other
 * screens show when the user returns. The click listener reads the same favourites field that the
 * adapter was built from.
 */
package com.zenribex.phonecallrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class TMSAppsAddToFavourate extends AppCompatActivity {

	private ListView favouriteList;
	private ArrayList<CallRecord> favourites;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite);
		favouriteList = (ListView) findViewById(R.id.favourite_list);
		favouriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes favourites because the adapter set in onResume was built
				// from this same list.
				CallRecord record = favourites.get(position);
				Intent intent = new Intent(TMSAppsAddToFavourate.this, TMSAudioPlayerActivity.class);
				// The player receives the recording path, name and number under these exact keys,
				// so both screens must use the same strings.
				intent.putExtra("FILE_PATH", record.getFilePath());
				intent.putExtra("CONTACT_NAME", record.getContactName());
				intent.putExtra("PHONE_NUMBER", record.getPhoneNumber());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		favourites = new ContactBlocker().getCallRecords(this, ContactBlocker.FAVOURITE_TABLE);
		favouriteList.setAdapter(new CallLogAdapter2(this, R.layout.rowlayout_out_num, favourites));
	}
}
