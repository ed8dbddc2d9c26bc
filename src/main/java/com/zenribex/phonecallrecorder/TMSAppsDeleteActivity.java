/*
 * Shows the recorded calls of one direction, chosen by the LIST_TYPE intent extra, as a checkbox
 * list and deletes the checked ones from their database table and from storage. onCreate picks a
 * layout by SDK level, binds views, loads the banner ad, then starts loadCalls, which fetches
 * records off the UI thread and builds CallListAdapter back on it. Selection state lives on each
 * CallRecord's selected flag, which the row tap, the checkbox click, select-all and delete all
 * read or write. Deletion and, on newer SDKs, select-all are reached through the options menu.
 */
package com.zenribex.phonecallrecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class TMSAppsDeleteActivity extends AppCompatActivity implements
		DialogInterface.OnClickListener {

	private ListView deleteList;
	private Button deleteButton, deleteAllButton;
	private TextView backView;
	private ArrayList<CallRecord> callRecords;
	private CallListAdapter adapter;
	private String callListType, listType;
	/**
	 * True means the next toggle selects everything. Each toggle flips it, and the button and the
	 * menu item share it.
	 */
	private Boolean allSelected = Boolean.TRUE;
	private AdView adView;
	/**
	 * Set only on the SDK 10-or-lower path, so onCreateOptionsMenu inflates the menu only on newer
	 * SDKs.
	 */
	String releaseVersion;

	/**
	 * A tap anywhere on a row flips its checkbox and copies the new state onto the CallRecord that
	 * getView stored as the checkbox tag.
	 */
	private void attachItemClickListener() {
		deleteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					CheckBox ckBox = (CheckBox) arg1.findViewById(R.id.checkBox1);
					if (ckBox.isChecked()) {
						ckBox.setChecked(false);
						CallRecord record = (CallRecord) ckBox.getTag();
						record.setSelected(false);
					} else {
						ckBox.setChecked(true);
						CallRecord record = (CallRecord) ckBox.getTag();
						record.setSelected(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * adapter.items and callRecords are the same list object, passed in at construction, so
	 * marking an index null here also marks it in the adapter's list.
	 */
	private void deleteSelectedCalls() {
		SQLiteDatabase sqLiteDatabase = null;
		if (adapter != null && !adapter.isEmpty()) {
			CallRecordingDatabase helper = new CallRecordingDatabase(
					getApplicationContext());
			sqLiteDatabase = helper.getWritableDatabase();
			ArrayList<CallRecord> selectedList = new ArrayList<CallRecord>();
			ArrayList<CallRecord> list = adapter.items;
			int listSize = list.size();
			for (int i = 0; i < listSize; i++) {
				CallRecord c = list.get(i);
				if (c.isSelected()) {
					selectedList.add(c);
					// Nulling instead of removing keeps indices stable while the loop runs. For
					// example, [A,B,C] with B selected becomes [A,null,C].
					callRecords.set(i, null);
				}
			}

			// reAssign list for display
			int size = callRecords.size();
			// Survivors are copied out first because adapter.clear() empties the shared list. In
			// the example, newList is [A,C], which is added back after the clear.
			ArrayList<CallRecord> newList = new ArrayList<CallRecord>();
			for (int j = 0; j < size; j++) {
				CallRecord c = callRecords.get(j);
				if (c != null) {
					newList.add(c);
				}
			}

			try {
				// clear earlier adapter
				adapter.clear();
				if (newList.size() > 0) {
					for (CallRecord c : newList) {
						adapter.add(c);
					}
				}
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// The table is chosen by callListType, which loadCalls took from the first record.
				// Each record sits in its own try, so one failed row or file does not stop the
				// rest.
				if (selectedList.size() > 0
						&& callListType.equals("ContactInfoForOutgoingCall")) {
					for (int m = 0; m < selectedList.size(); m++) {
						try {
							int recordId = selectedList.get(m).getRecordId();
							sqLiteDatabase.execSQL("DELETE FROM "
									+ "ContactInfoForOutgoingCall"
									+ " WHERE ContactId = '" + recordId + "' ");
							String filePath = selectedList.get(m).getFilePath();
							File fn = new File(filePath);
							if (fn.exists()) {
								fn.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Shown once after the loop, whatever the individual deletes did.
					Toast.makeText(getApplicationContext(),
							"Deleted Successfully", Toast.LENGTH_SHORT).show();
				} else if (selectedList.size() > 0
						&& callListType.equals("ContactInfoForIncomingCall")) {
					for (int m = 0; m < selectedList.size(); m++) {
						try {
							int recordId = selectedList.get(m).getRecordId();
							String filePath = selectedList.get(m).getFilePath();
							sqLiteDatabase.execSQL("DELETE FROM "
									+ "ContactInfoForIncomingCall"
									+ " WHERE ContactId = '" + recordId + "' ");
							File fn = new File(filePath);
							if (fn.exists()) {
								fn.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Toast.makeText(getApplicationContext(),
							"Deleted Successfully", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(),
							"Select item to delete", Toast.LENGTH_SHORT).show();
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}

		} else {
			Toast.makeText(getApplicationContext(), "List is empty",
					Toast.LENGTH_SHORT).show();
		}
		
		// Null when the list was empty, because the database is opened only inside the non-empty
		// branch.
		if (sqLiteDatabase != null) {
			sqLiteDatabase.close();
		}
		
	}

	/**
	 * Called only on the SDK 10-or-lower path, where the layout has its own back view and
	 * select-all button.
	 */
	private void setupButtons() {
		try {
			backView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});

			deleteAllButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (adapter != null && !adapter.isEmpty()) {
						if (allSelected) {
							selectAll();
							allSelected = false;
							deleteAllButton.setText("Unselect all");
						} else {
							deselectAll();
							allSelected = true;
							deleteAllButton.setText("Select all");
						}
					} else {
						Toast.makeText(getApplicationContext(), "List is empty",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The query runs on a worker thread. The adapter is created and attached only inside
	 * runOnUiThread, because views may be touched only there.
	 */
	private void loadCalls() {
		Thread t = new Thread() {
			@Override
			public void run() {
				if (listType.contains("INCOMING")) {
					callRecords = new ContactBlocker().getCallRecords(
							getApplicationContext(),
							"ContactInfoForIncomingCall");
				} else {
					callRecords = new ContactBlocker().getCallRecords(
							getApplicationContext(),
							"ContactInfoForOutgoingCall");
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// With no records, adapter and callListType stay null, and the delete and
						// select-all paths then report an empty list.
						if (callRecords.size() > 0) {
							CallRecord c = callRecords.get(0);
							callListType = c.getTableName();
							adapter = new CallListAdapter(
									TMSAppsDeleteActivity.this,
									R.layout.rowlayout_delete_list, callRecords);
							if (adapter != null) {
								deleteList.setAdapter(adapter);
								attachItemClickListener();
							}
						}
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Binds each CallRecord to a row and keeps the checkbox in step with the record's selected
	 * flag.
	 */
	public class CallListAdapter extends ArrayAdapter<CallRecord> {

		/**
		 * remember our context so we can use it when constructing views
		 */
		private Context context;

		/**
		 * remember our items
		 */
		private ArrayList<CallRecord> items;

		/**
		 * views in our list item
		 */
		private class ViewHolder {

			TextView nameView;
			TextView numberView;
			TextView timeView;
			TextView durationView;
			ImageView typeIcon;
			CheckBox checkBox;

		}

		public CallListAdapter(Context context, int textViewResourceId,
				ArrayList<CallRecord> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
		}

		/**
		 * Inflated rows are reused through the ViewHolder kept in the view tag.
		 */
		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View viewToUse = convertView;
			try {
				ViewHolder holder = null;

				if (convertView == null) {

					LayoutInflater mInflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					viewToUse = mInflater.inflate(
							R.layout.rowlayout_delete_list, parent, false);

					holder = new ViewHolder();

					holder.nameView = (TextView) viewToUse
							.findViewById(R.id.textViewNameDisplay);
					holder.numberView = (TextView) viewToUse
							.findViewById(R.id.textViewNumber);
					holder.timeView = (TextView) viewToUse
							.findViewById(R.id.textViewContactTime);
					holder.durationView = (TextView) viewToUse
							.findViewById(R.id.textViewDuration);
					holder.typeIcon = (ImageView) viewToUse
							.findViewById(R.id.imageView2);
					holder.checkBox = (CheckBox) viewToUse
							.findViewById(R.id.checkBox1);
					viewToUse.setTag(holder);

					// Attached once per inflated row. It reads the record from the tag, which is
					// reset on every bind, so a recycled row updates its current record.
					holder.checkBox.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							CheckBox ckBox = (CheckBox) arg0;
							CallRecord record = (CallRecord) ckBox.getTag();
							record.setSelected(ckBox.isChecked());
						}
					});

				} else {
					viewToUse = convertView;
					holder = (ViewHolder) viewToUse.getTag();
				}

				CallRecord record = items.get(position);

				holder.nameView.setText(record.getContactName());
				holder.numberView.setText(record.getPhoneNumber());
				boolean status = record.isSelected();
				// The checkbox is set from the record's flag on each bind, so recycled rows do not
				// show a stale check.
				holder.checkBox.setChecked(status);
				holder.checkBox.setTag(record);

				// A non-numeric duration throws here. The catch then returns the row with name,
				// number and checkbox set but time, duration and icon left as before.
				int seconds = Integer.parseInt(record.getDuration());
				// Formatting in UTC keeps the device's zone offset out of the HH:mm:ss text.
				TimeZone tz = TimeZone.getTimeZone("UTC");
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
				df.setTimeZone(tz);
				String time = df.format(seconds);
				holder.timeView.setText(record.getDate() + " " + record.getCallingTime().toUpperCase());
				holder.durationView.setText(time);
				if (holder.typeIcon != null) {
					// Incoming-table records get the down arrow. Every other table gets the up
					// arrow.
					if (record.getTableName().equals("ContactInfoForIncomingCall")) {
						holder.typeIcon
								.setImageResource(R.drawable.arrow_down);
					} else {
						holder.typeIcon.setImageResource(R.drawable.arrow_up);
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return viewToUse;
		}
	}

	/**
	 * Clears every record's flag. notifyDataSetChanged then rebinds the visible rows, so getView
	 * unchecks their boxes.
	 */
	private void deselectAll() {
		try {
			int size = callRecords.size();
			for (int j = 0; j < size; j++) {
				CallRecord c = callRecords.get(j);
				c.setSelected(false);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used with the SDK 10-or-lower layout, which also has the back and select-all views.
	 */
	private void bindViewsFull() {
		try {
			deleteList = (ListView) findViewById(R.id.delete_list);
			deleteButton = (Button) findViewById(R.id.button_delete);
			backView = (TextView) findViewById(R.id.textView_back);
			deleteAllButton = (Button) findViewById(R.id.button_delete_all);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used with the action-bar layout, which has only the list and delete button.
	 */
	private void bindViewsBasic() {
		try {
			deleteList = (ListView) findViewById(R.id.delete_list);
			deleteButton = (Button) findViewById(R.id.button_delete);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same walk as deselectAll, setting every flag to true before the rebind.
	 */
	protected void selectAll() {
		try {
			int size = callRecords.size();
			for (int j = 0; j < size; j++) {
				CallRecord c = callRecords.get(j);
				c.setSelected(true);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		try {
			super.onBackPressed();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// At API 10 and below the title bar is removed and in-layout buttons are used. Newer
			// versions use the support action bar with an up arrow and the options menu.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				releaseVersion = Build.VERSION.RELEASE;
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.activity_delete_list);
				bindViewsFull();
				setupButtons();
			} else {
				setContentView(R.layout.activity_delete_list_above_gingerberd);
				bindViewsBasic();
				ActionBar ab = getSupportActionBar();
				if (ab != null) {
					ab.setDisplayHomeAsUpEnabled(true);
					ab.show();
				}
			}

			// Both layouts must contain the adView id, because the lifecycle methods below call it
			// without a null check.
			adView = (AdView) findViewById(R.id.adView);
			// load adView
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			SpeakerphoneHelper.onAudioReset(this);

			// Read after the layout is set up. loadCalls then uses it on its worker thread to pick
			// the incoming or outgoing table.
			listType = getIntent().getStringExtra("LIST_TYPE");
			loadCalls();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true in both cases. Only the newer-SDK path gets menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (releaseVersion == null) {
			try {
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.delete_activity_menu, menu);
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Destroys the ad view before the activity itself is torn down.
	 */
	@Override
	protected void onDestroy() {
        adView.destroy();
		super.onDestroy();
	}

	/**
	 * Returns true for every item, handled or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch (item.getItemId()) {
			case R.id.select_button_delete:
				deleteSelectedCalls();
				break;
			// Handles the up arrow enabled in onCreate.
			case android.R.id.home:
				 finish();
				break;
			// Same toggle as deleteAllButton, but relabels the menu item instead of a button.
			case R.id.select_all_button_delete:
				if (adapter != null && !adapter.isEmpty()) {
					if (allSelected) {
						selectAll();
						allSelected = false;
						item.setTitle("Unselect all");
					} else {
						deselectAll();
						allSelected = true;
						item.setTitle("Select all");
					}
				} else {
					Toast.makeText(getApplicationContext(), "List is empty",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * The ad is paused before the activity pauses and resumed after it resumes.
	 */
	@Override
	protected void onPause() {
        adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        adView.resume();
	}
}
