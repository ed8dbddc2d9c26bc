/*
 * Binds CallRecord entries into list rows. getView either inflates a new row layout or reuses a
 * recycled one, then fills in the name, number, date, duration and a direction arrow, and starts a
 * contact-photo lookup. loadPhotoAsync decodes the photo on a background thread through
 * loadContactPhoto. It applies the photo on the UI thread only if the row's tag still matches,
 * because rows are recycled. The rows come from the items field, which getCount and getView read
 * and clearItems and setItems change.
 */
package com.zenribex.phonecallrecorder;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class CallLogAdapter2 extends ArrayAdapter<CallRecord> {

	// Phone numbers containing this text count as having no known number, so the row shows the
	// set_contact string and the default contact picture.
	static String unknownLabel = "unknown";
	// Starts as the same list object passed to the constructor, so changes the caller makes to
	// that list show up in getCount and getView.
	private ArrayList<CallRecord> items;
	private final Context context;

	public CallLogAdapter2(Context context, int textViewResourceId, ArrayList<CallRecord> objects) {
		super(context, textViewResourceId, objects);
		items = objects;
		this.context = context;
	}

	// Reads the contact's photo from the contacts provider by contact id and returns null when the
	// contact has no photo or an IOException occurs. contactId must be a decimal number, because
	// it is parsed into a Long to build the content URI.
	final private Bitmap loadContactPhoto(String contactId) {
		InputStream inputStream = null;

		Bitmap bitmap = null;
		try {
			inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)));
			if (inputStream != null) {
				bitmap = BitmapFactory.decodeStream(inputStream);
			}
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// Decodes the photo off the UI thread and then posts the result back, since views may only be
	// touched on the UI thread. context must be an AppCompatActivity, because it is cast to reach
	// runOnUiThread.
	private void loadPhotoAsync(final String contactId, final View view) {
		// the row the photo is for, in case the view is recycled for another row meanwhile
		final Object rowTag = view.getTag();
		new Thread() {
			@Override
			public void run() {

				final Bitmap bitmap = loadContactPhoto(contactId);
				AppCompatActivity activity = (AppCompatActivity) context;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// getView sets the row tag to the position string before calling here. A
						// mismatch means the row now shows another position, so this bitmap is
						// dropped.
						if (!rowTag.equals(view.getTag())) {
							return;
						}
						// A contact without a photo falls back to the default contact drawable.
						if (bitmap != null) {
							((ImageView) view.findViewById(R.id.imageView_contact)).setImageBitmap(bitmap);
						} else {
							((ImageView) view.findViewById(R.id.imageView_contact))
									.setImageResource(R.drawable.contact);
						}
					}
				});
			}
		}.start();
	}

	// Empties the current list in place, so the list object the caller handed in is emptied too.
	public void clearItems() {
		items.clear();
	}

	// Swaps the list reference that getCount and getView read and leaves the old list untouched.
	public void setItems(ArrayList<CallRecord> callRecords) {
		items = callRecords;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		CallRecord item = items.get(position);
		// No recycled row: inflate a new one and bind it. Each child view and the row itself get
		// the position as a String tag, which loadPhotoAsync compares later.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.rowlayout_out_num, parent, false);
			TextView textViewName = (TextView) rowView.findViewById(R.id.textViewNameDisplay);
			TextView txtviewNumber = (TextView) rowView.findViewById(R.id.textViewNumber);
			TextView txtviewDuration = (TextView) rowView.findViewById(R.id.textViewDuration);
			ImageView imgViewCallingType = (ImageView) rowView.findViewById(R.id.imageView2);
			TextView txtviewDate = (TextView) rowView.findViewById(R.id.textView_date);
			ImageView imageViewContact = (ImageView) rowView.findViewById(R.id.imageView_contact);
			imageViewContact.setClipToOutline(true);

			textViewName.setTag(String.valueOf(position));
			txtviewNumber.setTag(String.valueOf(position));
			txtviewDuration.setTag(String.valueOf(position));
			imgViewCallingType.setTag(String.valueOf(position));
			txtviewDate.setTag(String.valueOf(position));
			imageViewContact.setTag(String.valueOf(position));
			rowView.setTag(String.valueOf(position));

			if (textViewName != null && txtviewNumber != null && txtviewDuration != null && txtviewDate != null) {
				try {
					String rawName = item.getContactName();

					// Names longer than 10 characters are cut to their first 10 plus "...". For
					// example, the 11-character "Alexandrina" becomes "Alexandrin...".
					if (rawName.length() > 10) {
						textViewName.setText(rawName.substring(0, 10) + "...");
					} else {
						textViewName.setText(item.getContactName());
					}

					if (!item.getPhoneNumber().contains(unknownLabel)) {
						txtviewNumber.setText(item.getPhoneNumber());
					} else {
						txtviewNumber.setText(R.string.set_contact);
					}
					txtviewDate.setText(item.getDate() + " " + item.getCallingTime().toUpperCase());
					// The duration is treated as milliseconds and formatted as a UTC time of day,
					// which yields hours, minutes and seconds. For example, 65000 gives 00:01:05.
					// A non-numeric duration throws NumberFormatException, caught below, after the
					// name, number and date are already set.
					int timeDuration = Integer.parseInt(item.getDuration());

					TimeZone timeZone = TimeZone.getTimeZone("UTC");
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
					simpleDateFormat.setTimeZone(timeZone);

					String time = simpleDateFormat.format(timeDuration);

					txtviewDuration.setText(time);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (imgViewCallingType != null) {

					// Rows from the incoming-call table get a down arrow, and any other table name
					// gets an up arrow.
					if (item.getTableName().equals("ContactInfoForIncomingCall")) {
						imgViewCallingType.setImageResource(R.drawable.arrow_down);
					} else {
						imgViewCallingType.setImageResource(R.drawable.arrow_up);
					}
				}
			}

		} else {

			// Recycled row: look up its existing children again and rebind them with the same
			// steps as above, overwriting the previous position's values and tags.
			TextView textViewName = (TextView) convertView.findViewById(R.id.textViewNameDisplay);
			TextView txtviewNumber = (TextView) convertView.findViewById(R.id.textViewNumber);
			TextView txtviewDuration = (TextView) convertView.findViewById(R.id.textViewDuration);
			ImageView imgViewCallingType = (ImageView) convertView.findViewById(R.id.imageView2);
			TextView txtviewDate = (TextView) convertView.findViewById(R.id.textView_date);
			ImageView imageViewContact = (ImageView) convertView.findViewById(R.id.imageView_contact);

			textViewName.setTag(String.valueOf(position));
			txtviewNumber.setTag(String.valueOf(position));
			txtviewDuration.setTag(String.valueOf(position));
			imgViewCallingType.setTag(String.valueOf(position));
			txtviewDate.setTag(String.valueOf(position));
			imageViewContact.setTag(String.valueOf(position));
			convertView.setTag(String.valueOf(position));

			if (textViewName != null && txtviewNumber != null && txtviewDuration != null && txtviewDate != null) {
				try {
					String rawName = item.getContactName();

					if (rawName.length() > 10) {
						textViewName.setText(rawName.substring(0, 10) + "...");
					} else {
						textViewName.setText(item.getContactName());
					}

					if (!item.getPhoneNumber().contains(unknownLabel)) {
						txtviewNumber.setText(item.getPhoneNumber());
					} else {
						txtviewNumber.setText(R.string.set_contact);
					}
					txtviewDate.setText(item.getDate() + " " + item.getCallingTime().toUpperCase());
					// If parsing fails here, the duration text keeps whatever this recycled row
					// showed last.
					int timeDuration = Integer.parseInt(item.getDuration());

					TimeZone timeZone = TimeZone.getTimeZone("UTC");
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
					simpleDateFormat.setTimeZone(timeZone);

					String time = simpleDateFormat.format(timeDuration);

					txtviewDuration.setText(time);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (imgViewCallingType != null) {

					if (item.getTableName().equals("ContactInfoForIncomingCall")) {
						imgViewCallingType.setImageResource(R.drawable.arrow_down);
					} else {
						imgViewCallingType.setImageResource(R.drawable.arrow_up);
					}
				}
			}
		}

		// The photo step runs for both new and recycled rows. A number without the unknown label
		// is looked up through RecordingStore. When no contact id comes back, or the number is
		// null or unknown, the default picture is set at once.
		String phoneNumber = item.getPhoneNumber();
		if (phoneNumber != null && !phoneNumber.contains(unknownLabel)) {

			RecordingStore recordingStore = new RecordingStore();
			String contactId = recordingStore.findContactId(phoneNumber, context);

			if (contactId != null)
				loadPhotoAsync(contactId, rowView);
			else
				((ImageView) rowView.findViewById(R.id.imageView_contact)).setImageResource(R.drawable.contact);

		} else {
			((ImageView) rowView.findViewById(R.id.imageView_contact)).setImageResource(R.drawable.contact);
		}

		return rowView;
	}
}
