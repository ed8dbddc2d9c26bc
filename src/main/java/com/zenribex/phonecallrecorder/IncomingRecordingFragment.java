/*
 * Lists the incoming-call recordings held by ContactBlocker under the "ContactInfoForIncomingCall"
 * tag and offers a per-recording action menu. onCreate stores the host activity as context,
 * onActivityCreated finds the ListView and attaches the row-click handler, and each onResume
 * reloads the records into a CallLogAdapter2. Tapping a row stores selectedRecord and opens a
 * dialog whose options depend on whether the number contains "unknown"; OptionAdapter draws each
 * option with a matching icon. The click handler switches on the tapped position to play, delete,
 * set a contact, favourite, ignore, add a contact, dial or share. Playback uses request code 1001,
 * and onActivityResult answers it by asking the host activity to show an interstitial ad.
 */
package com.zenribex.phonecallrecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

public class IncomingRecordingFragment extends Fragment {

    /**
     * Substring checked against phone numbers: any number containing it gets the five-option menu
     * and short icon set instead of the seven-option ones.
     */
    static String UNKNOWN_NUMBER = "unknown";
    /**
     * Tag passed to ContactBlocker when reading, favouriting and setting contacts, so every query
     * here works on the incoming-call record set.
     */
    static String CONTACT_INFO_TAG = "ContactInfoForIncomingCall";
    static String INCOMING_TYPE = "INCOMING";
    /**
     * Intent extra keys shared with the activities this fragment launches; those activities must
     * read the same strings.
     */
    static String LIST_TYPE_KEY = "LIST_TYPE";
    static String FILE_PATH_KEY = "FILE_PATH";
    static String CONTACT_NAME_KEY = "CONTACT_NAME";
    static String PHONE_NUMBER_KEY = "PHONE_NUMBER";
    static String SET_CONTACT_KEY = "SET_CONTACT";
    static String RECORDING_ID_KEY = "RECORDING_ID";
    static String TABLE_NAME_KEY = "TABLE_NAME";
    private CallLogAdapter2 adapter = null;
    /**
     * Evaluated when the fragment object is built, before it is attached to an activity; onCreate
     * reassigns it, and dialog inflation and toasts use that later value.
     */
    private Context context = getActivity();
    /**
     * Never assigned here; only read by onResume's empty-list check, which needs it to be null.
     */
    private TextView emptyView = null;
    private ListView listView;
    /**
     * Labels of the menu now on screen. Each label's index is the value the click handlers switch
     * on and the icon methods test, so the order here must match both.
     */
    private String[] dialogOptions;
    /**
     * Latest result from ContactBlocker; a tapped row's position indexes into this list, so it
     * must stay in step with the adapter contents.
     */
    private ArrayList<CallRecord> recordings;
    /**
     * Set by the row-click handler just before the menu opens; the known-number options 3 to 5
     * read it instead of the record parameter.
     */
    private CallRecord selectedRecord;
    private AlertDialog dialog;
    /**
     * 1 while recordings have been shown; onResume sets it to 0 the first time it finds none, so
     * the adapter is cleared only once until recordings appear again.
     */
    private int loadState = 1;

    /**
     * Builds and shows the action menu for one recording, with filePath taken from that record.
     * Any exception while building is printed and no menu appears.
     */
    private void showRecordingMenu(final String filePath, final CallRecord record) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Choose an Item");
            LayoutInflater inflater = LayoutInflater.from(context);

            View dialog_listview = inflater.inflate(R.layout.dialog_list_item, null);
            ListView listViewDialog = (ListView) dialog_listview.findViewById(R.id.listView1);
            listViewDialog.setCacheColorHint(Color.TRANSPARENT);
            listViewDialog.requestFocus(0);

            //set item based on unknown number
            if (record.getPhoneNumber().contains(UNKNOWN_NUMBER)) {
                dialogOptions = new String[]{"Play", "Delete", "Set Contact", "Add to Favourites", "Share"};
            } else {
                dialogOptions = new String[]{"Play", "Delete", "Add to Favourites", "Ignore Recording", "Add to Contacts", "Call", "Share"};
            }

            // Set adapter to set icon and text
            listViewDialog.setAdapter(new OptionAdapter(context, R.layout.dialog, dialogOptions, record.getPhoneNumber()));
            // The lambda's dialog parameter is the clicked dialog, not the field of the same name.
            builder.setView(dialog_listview).setNegativeButton("Cancel", (dialog, id1) -> dialog.dismiss());

            // Create dialog box
            dialog = builder.create();
            dialog.show();

            //Set on click listener to create menu event
            listViewDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Positions of the five-option menu: 0 play, 1 delete, 2 set contact, 3
                // favourites, 4 share. Any other position returns without dismissing the dialog.
                private void onUnknownOption(int which) {
                    ContactBlocker contactBlocker = new ContactBlocker();
                    switch (which) {
                        // when select "First option" item
                        case 0:
                            File recordedFile = new File(filePath);
                            // Playback starts only if the file is still on disk; otherwise nothing
                            // opens, but the dialog is still dismissed.
                            if (recordedFile.exists()) {
                                // Reloading the ad before playback gives it time to load before
                                // the 1001 result arrives and onActivityResult shows it.
                                reloadInterstitialAd();
                                Intent intent = new Intent(getContext(), TMSAudioPlayerActivity.class);
                                intent.putExtra(FILE_PATH_KEY, filePath);
                                intent.putExtra(CONTACT_NAME_KEY, record.getContactName());
                                intent.putExtra(PHONE_NUMBER_KEY, record.getPhoneNumber());

                                // Request code 1001 is the only one onActivityResult handles.
                                startActivityForResult(intent, 1001);

                            }
                            break;
                        // when select "Second option" item
                        case 1:
                            try {
                                //set intent and open result activity
                                Intent fillform = new Intent(context, TMSAppsDeleteActivity.class);
                                fillform.putExtra(LIST_TYPE_KEY, INCOMING_TYPE);
                                startActivity(fillform);
                            } catch (Exception e) {
                                if (AppConfig.debug) Log.e(getClass().getName(), "Error: " + e.getMessage());
                            }
                            break;
                        // when select "Third option" item
                        case 2:
                            //set intent and open result activity
                            Intent inBlockListA = new Intent(getContext(), TMSAppsPhoneContactActivity.class);
                            inBlockListA.putExtra(SET_CONTACT_KEY, true);
                            // The record id and table tag tell the contact screen which stored
                            // recording the chosen contact should be attached to.
                            inBlockListA.putExtra(RECORDING_ID_KEY, record.getRecordId());
                            inBlockListA.putExtra(TABLE_NAME_KEY, CONTACT_INFO_TAG);
                            startActivity(inBlockListA);
                            break;
                        // when select "Fourth option" item
                        case 3:
                            contactBlocker.addToFavourites(record, CONTACT_INFO_TAG, getContext());
                            // Favouriting changes the stored records, so the old list is emptied
                            // and replaced by a fresh query. The adapter is then cleared,
                            // refilled, given the new list through setItems and redrawn.
                            recordings.clear();
                            //refresh incoming recording list
                            recordings = contactBlocker.getCallRecords(getContext(), CONTACT_INFO_TAG);
                            adapter.clear();
                            // addAll is skipped for an empty result, leaving the adapter empty.
                            if (recordings.size() > 0) {
                                adapter.addAll(recordings);
                            }
                            adapter.setItems(recordings);
                            adapter.notifyDataSetChanged();

                            Toast.makeText(context, "Added in favourites list", Toast.LENGTH_SHORT).show();
                            break;
                        // when select "Fifth option" item
                        case 4:
                            //share recording
                            File recordingFile = new File(filePath);
                            if (recordingFile.exists()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                                    Uri mauri = FileProvider.getUriForFile(getContext(),
                                            getContext().getPackageName() + ".provider", recordingFile);
                                    intentShareFile.setDataAndType(mauri, "audio/*");
                                    intentShareFile.putExtra(Intent.EXTRA_STREAM, mauri);
                                    intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // The share is sent only if some app can handle it; otherwise
                                    // nothing happens and the dialog still closes.
                                    if (intentShareFile.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(intentShareFile);
                                    }
                                } else {
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("audio/*");
                                    // Before Android N a raw file URI is allowed, and the chooser
                                    // lets the user pick the target app.
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + filePath));
                                    startActivity(Intent.createChooser(sendIntent, "Share audio"));
                                }
                            }
                            break;
                        // An unmatched position returns early, so the dialog stays open.
                        default:
                            return;
                    }
                    dialog.dismiss();
                }

                // Positions of the seven-option menu: 0 play, 1 delete, 2 favourites, 3 ignore, 4
                // add contact, 5 call, 6 share.
                private void onKnownOption(int which) {
                    ContactBlocker contactBlocker = new ContactBlocker();
                    switch (which) {
                        case 0:
                            File recordedFile = new File(filePath);
                            if (recordedFile.exists()) {
                                reloadInterstitialAd();

                                Intent intent = new Intent(getContext(), TMSAudioPlayerActivity.class);
                                intent.putExtra(FILE_PATH_KEY, filePath);
                                intent.putExtra(CONTACT_NAME_KEY, record.getContactName());
                                intent.putExtra(PHONE_NUMBER_KEY, record.getPhoneNumber());
                                startActivityForResult(intent, 1001);
                            }
                            break;
                        case 1:
                            try {
                                //set intent and open result activity
                                Intent fillform = new Intent(context, TMSAppsDeleteActivity.class);
                                fillform.putExtra(LIST_TYPE_KEY, INCOMING_TYPE);
                                startActivity(fillform);
                            } catch (Exception e) {
                                if (AppConfig.debug) Log.e(getClass().getName(), "Error: " + e.getMessage());
                            }
                            break;
                        case 2:
                            contactBlocker.addToFavourites(record, CONTACT_INFO_TAG, getContext());
                            recordings.clear();

                            //refresh incoming recording list
                            recordings = contactBlocker.getCallRecords(getContext(), CONTACT_INFO_TAG);
                            adapter.clear();
                            if (recordings.size() > 0) {
                                adapter.addAll(recordings);
                            }
                            adapter.setItems(recordings);
                            adapter.notifyDataSetChanged();

                            Toast.makeText(context, "Added in favourites list", Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            // selectedRecord is the same object passed in as record, since the
                            // row-click handler sets it just before opening this menu.
                            String number = selectedRecord.getPhoneNumber();
                            // The list is not reloaded here, so the row stays visible until the
                            // next onResume.
                            contactBlocker.ignoreNumber(selectedRecord.getContactName(), number, getContext());
                            break;
                        case 4:
                            //add contact
                            try {
                                number = selectedRecord.getPhoneNumber();
                                // ACTION_INSERT with the Contacts content type opens a new-contact
                                // editor prefilled with the number; failures, such as no app
                                // handling it, are ignored.
                                Intent addcontact = new Intent(Intent.ACTION_INSERT);
                                addcontact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                addcontact.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                                startActivity(addcontact);
                            } catch (Exception e) {
                                // ignored
                            }
                            break;
                        case 5:
                            //call number
                            try {
                                // ACTION_DIAL with a "tel:" URI opens the dialer with the number
                                // filled in but does not place the call.
                                String dial = "tel:" + selectedRecord.getPhoneNumber();
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(dial)));
                            } catch (Exception e) {
                                // ignored
                            }
                            break;
                        case 6:
                            //share recording
                            recordedFile = new File(filePath);
                            if (recordedFile.exists()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                                    Uri mauri = FileProvider.getUriForFile(getContext(),
                                            getContext().getPackageName() + ".provider", recordedFile);
                                    intentShareFile.setDataAndType(mauri, "audio/*");
                                    intentShareFile.putExtra(Intent.EXTRA_STREAM, mauri);
                                    intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    if (intentShareFile.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(intentShareFile);
                                    }
                                } else {
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("audio/*");
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + filePath));
                                    startActivity(Intent.createChooser(sendIntent, "Share audio"));
                                }
                            }
                            break;
                        default:
                            return;
                    }
                    dialog.dismiss();
                }

                // Dispatches with the same "unknown" test that chose the labels, so a tapped
                // position always maps to the option shown there.
                @Override
                @SuppressLint("NewApi")
                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

                    if (record.getPhoneNumber().contains(UNKNOWN_NUMBER)) {
                        //for unknown numbers
                        onUnknownOption(which);
                    } else {
                        //for known numbers
                        onKnownOption(which);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Casts the host to TMSAppsMainActivity; the null check covers a fragment that is no longer
     * attached.
     */
    private void reloadInterstitialAd() {
        TMSAppsMainActivity parent = ((TMSAppsMainActivity) getActivity());
        if (parent != null) {
            parent.reloadInterstitialAd();
        }
    }

    public static IncomingRecordingFragment newInstance() {
        IncomingRecordingFragment fragment = new IncomingRecordingFragment();

        // An empty Bundle is set, so getArguments() never returns null for fragments built this
        // way.
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Load incoming recordings and populate the list adapter
     */
    @Override
    public void onResume() {
        super.onResume();

        //update recording list
        try {
            // Reloading on every resume brings in changes made by the player, delete and contact
            // screens after the user returns.
            ContactBlocker contactBlocker = new ContactBlocker();
            recordings = contactBlocker.getCallRecords(getContext(), CONTACT_INFO_TAG);
            if (!recordings.isEmpty()) {
                loadState = 1;
                try {
                    // The first non-empty load creates the adapter and attaches it to listView,
                    // which onActivityCreated has already found.
                    if (adapter == null) {
                        adapter = new CallLogAdapter2(context, R.layout.rowlayout_out_num, recordings);
                        listView.setAdapter(adapter);

                    } else {
                        // Later loads reuse the adapter: clear it, hand it the new list through
                        // setItems, add the rows, then redraw below.
                        adapter.clear();
                        adapter.setItems(recordings);
                        adapter.addAll(recordings);
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //clear the list once when there are no recordings
            if (recordings.isEmpty() && emptyView == null && loadState == 1) {
                try {
                    loadState = 0;
                    if (adapter != null) {
                        adapter.clear();
                        adapter.clearItems();
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after onCreateView, so getView() returns the inflated layout that holds the list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            //get reference to listview
            listView = (ListView) getView().findViewById(R.id.listView_icoming_list);
            //Set an OnItemClickListener on the ListView
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long mId) {
                    // The position indexes recordings, so a tap on an empty list is ignored.
                    if (!recordings.isEmpty()) {
                        try {
                            selectedRecord = recordings.get(position);
                            String fileToPlay = selectedRecord.getFilePath();
                            showRecordingMenu(fileToPlay, selectedRecord);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code falls through without action.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1001:
                TMSAppsMainActivity parent = ((TMSAppsMainActivity) getActivity());
                if (parent != null) {
                    parent.showInterstitialAd();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null from here on, so context now holds the host activity.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_t_m_s_apps_incoming_recording, container, false);
    }

    /**
     * Custom Adapter
     */
    public class OptionAdapter extends ArrayAdapter<String> {

        private String[] items;
        private Context context;
        private String number;

        public OptionAdapter(Context ctx, int txtViewResourceId, String[] objects, String number) {
            super(ctx, txtViewResourceId, objects);
            items = objects;
            context = ctx;
            this.number = number;
        }

        /**
         * Draws one menu row with its label and icon. The icon set is picked by the same "unknown"
         * test that built the labels, so icons line up with options.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is reused; only its text and icon are replaced.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.dialog, parent, false);
            }

            // Get items
            ImageView imageView = null;
            TextView textView = null;
            try {
                textView = (TextView) row.findViewById(R.id.textView1);
                imageView = (ImageView) row.findViewById(R.id.imageView_logo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (textView != null) {
                    textView.setText(items[position]);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // number is the record's phone number given to the constructor, not the label at this
            // position.
            if (number.contains(UNKNOWN_NUMBER)) {
                setShortIcon(position, imageView);
            } else {
                setFullIcon(position, imageView);
            }
            return row;
        }

        /**
         * Icons for the seven-option menu, in the same order as its labels and switch cases. Any
         * other position leaves the icon unchanged.
         */
        private void setFullIcon(int position, ImageView imageView) {
            // set image based on selected text
            if (position == 0) {
                imageView.setImageResource(R.drawable.ic_media_play);
            }
            if (position == 1) {
                imageView.setImageResource(R.drawable.ic_menu_delete);
            }
            if (position == 2) {
                imageView.setImageResource(R.drawable.favourate);
            }
            if (position == 3) {
                imageView.setImageResource(R.drawable.ic_menu_blocked_user);
            }
            if (position == 4) {
                imageView.setImageResource(R.drawable.add_contact);
            }
            if (position == 5) {
                imageView.setImageResource(R.drawable.ic_menu_call);
            }
            if (position == 6) {
                imageView.setImageResource(R.drawable.ic_menu_share);
            }
        }

        /**
         * Icons for the five-option menu; position 2 is Set Contact here, so it gets the
         * add-contact icon instead of favourites.
         */
        private void setShortIcon(int position, ImageView imageView) {
            // set image based on selected text
            if (position == 0) {
                imageView.setImageResource(R.drawable.ic_media_play);
            }
            if (position == 1) {
                imageView.setImageResource(R.drawable.ic_menu_delete);
            }
            if (position == 2) {
                imageView.setImageResource(R.drawable.add_contact);
            }
            if (position == 3) {
                imageView.setImageResource(R.drawable.favourate);
            }
            if (position == 4) {
                imageView.setImageResource(R.drawable.ic_menu_share);
            }
        }
    }


}
