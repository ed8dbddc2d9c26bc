/*
 * Lists the recordings stored in the outgoing-call table and offers per-recording actions in a
 * dialog. onActivityCreated wires list clicks, and each onResume re-reads the records through
 * ContactBlocker and builds or refills the CallLogAdapter2. A click stores the record and opens a
 * menu chosen by whether its number contains "unknown": five items for unknown callers, seven
 * otherwise. MenuItemAdapter picks icons by the same test, so a position means the same action in
 * the labels, icons and click handlers. Playing reloads an interstitial ad first and shows it when
 * the player returns with request code 1001.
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

public class OutgoingRecordingFragment extends Fragment {

    /**
     * Activity used for dialogs, inflation, the list adapter and toasts; onCreate assigns it from
     * the attached activity.
     */
    private Context hostContext;
    private ListView listView;
    /**
     * Current rows of the outgoing table; replaced on every onResume and after Add to Favourites,
     * and indexed by list position in the click listener.
     */
    private ArrayList<CallRecord> outgoingRecordings;
    private CallLogAdapter2 recordingAdapter;
    /**
     * Dialog from the latest showRecordingMenu call; the item handlers dismiss it after a matched
     * action.
     */
    private AlertDialog optionsDialog = null;
    /**
     * Labels of the menu currently shown; which of the two arrays is chosen decides how handler
     * positions are read.
     */
    private String[] menuItems;
    /**
     * Record last clicked in the list; the Ignore, Add to Contacts and Call actions read its
     * number from here rather than from the record passed to the menu.
     */
    private CallRecord selectedRecording = null;
    /**
     * Marker searched for inside phone numbers; a number containing it gets the short menu with
     * Set Contact.
     */
    static String UNKNOWN_CONTACT = "unknown";
    /**
     * Table name passed to ContactBlocker for loading and favouriting, and to the contact-picker
     * screen so it updates the same table.
     */
    static String CONTACT_TABLE = "ContactInfoForOutgoingCall";

    static String LIST_TYPE_OUTGOING="OUTGOING";
    /**
     * Intent extra keys shared with the player, delete and contact screens; those screens must
     * read the same strings.
     */
    static String EXTRA_LIST_TYPE = "LIST_TYPE";
    static String EXTRA_FILE_PATH = "FILE_PATH";
    static String EXTRA_CONTACT_NAME = "CONTACT_NAME";
    static String EXTRA_PHONE_NUMBER = "PHONE_NUMBER";
    static String EXTRA_SET_CONTACT = "SET_CONTACT";
    static String EXTRA_RECORDING_ID = "RECORDING_ID";
    static String EXTRA_TABLE_NAME = "TABLE_NAME";
    TextView emptyView = null;
    /**
     * 1 while an empty result may still need to clear the adapter; onResume sets it to 0 after
     * clearing once and back to 1 whenever records are found.
     */
    private int initialLoadPending = 1;

    /**
     * Factory that attaches an empty arguments bundle; the fragment reads no arguments.
     */
    public static OutgoingRecordingFragment newInstance() {
        OutgoingRecordingFragment fragment = new OutgoingRecordingFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts with no adapter so the first non-empty onResume builds one; hostContext is assigned
     * again in onCreate.
     */
    public OutgoingRecordingFragment() {
        recordingAdapter = null;
        hostContext = getActivity();

    }

    /**
     * Runs after onCreateView, so the inflated layout is there to look up the list; the listener
     * is attached here, before onResume loads data.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (ListView)getView().findViewById(R.id.listView_icoming_list);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Guard for clicks on an empty list; position is looked up in outgoingRecordings,
            // which the adapter was last filled from.
            if(!outgoingRecordings.isEmpty())
            {
                try {

                    // Saved in the field so later menu actions can reach it; exceptions, such as
                    // an index outside the list, are printed and no menu is shown.
                    selectedRecording = outgoingRecordings.get(position);
                    showRecordingMenu(selectedRecording.getFilePath(), selectedRecording);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Reloads records each time the fragment returns to the foreground, so changes made in the
     * player, delete or contact screens show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        ContactBlocker blocker = new ContactBlocker();
        // Fresh list from the outgoing table; isEmpty is called on it next, so getCallRecords must
        // not return null.
        outgoingRecordings = blocker.getCallRecords(getContext(), CONTACT_TABLE);
        if (outgoingRecordings.isEmpty() == false) {
                initialLoadPending = 1;
                try {
                    // First non-empty load creates the adapter on hostContext with the row layout
                    // and attaches it; later loads reuse it.
                    if(recordingAdapter == null) {
                        recordingAdapter = new CallLogAdapter2(hostContext, R.layout.rowlayout_out_num,
                                outgoingRecordings);

                        listView.setAdapter(recordingAdapter);
                        recordingAdapter.notifyDataSetChanged();

                    }
                    else {
                        // Refill order: clear the adapter's rows, hand the new list to setItems,
                        // then add the rows and notify, so the list view redraws from the new
                        // data.
                        recordingAdapter.clear();
                        recordingAdapter.setItems(outgoingRecordings);
                        recordingAdapter.addAll(outgoingRecordings);
                        recordingAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


        }
        // Empty result clears the adapter only once: e.g. 3 rows then 0 rows clears it and sets
        // the flag to 0, a second empty resume skips this block, and the next non-empty load
        // resets the flag to 1. A set emptyView also skips it.
        if (outgoingRecordings.isEmpty()==true && emptyView==null && initialLoadPending == 1){
            initialLoadPending = 0;
            // No adapter exists if no records were ever loaded, so there is nothing to clear.
            if(recordingAdapter!=null) {
                recordingAdapter.clear();
                recordingAdapter.clearItems();
                recordingAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds and shows the action dialog for one recording; filePath and record are captured by
     * the item listener, and any failure while building it is printed instead of shown.
     */
    private void showRecordingMenu(final String filePath,final CallRecord record) {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(hostContext);
            builder.setTitle("Choose an Item");

            View menuList = LayoutInflater.from(hostContext)
                    .inflate(R.layout.dialog_list_item, null);

            ListView lv = (ListView) menuList.findViewById(R.id.listView1);


            // Numbers containing the marker get Set Contact instead of Ignore, Add to Contacts and
            // Call; e.g. position 2 is Set Contact here but Add to Favourites in the longer menu.
            if (record.getPhoneNumber().contains(UNKNOWN_CONTACT)) {
                menuItems = new String[]{ "Play", "Delete", "Set Contact", "Add to Favourites", "Share"};
            } else {
                menuItems = new String[]{ "Play", "Delete", "Add to Favourites", "Ignore Recording", "Add to Contacts", "Call", "Share"};
            }
            // The adapter receives the same number so it can pick icons with the same test.
            lv.setAdapter(new MenuItemAdapter(hostContext,
                    R.layout.dialog, menuItems, record.getPhoneNumber()));
            lv.setCacheColorHint(Color.TRANSPARENT);
            lv.requestFocus(0);
            builder.setView(menuList)
                    .setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());



            optionsDialog = builder.create();
            optionsDialog.show();

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // Repeats the menu test on the captured record so the position is read against
                    // the array that was shown.
                    if (record.getPhoneNumber().contains(UNKNOWN_CONTACT)) {
                        handleUnknownContactOption(position);
                    } else {
                        handleKnownContactOption(position);
                    }
                }


                // Positions 0 to 6 follow the seven-item menu; any other position returns without
                // dismissing the dialog.
                private void handleKnownContactOption(int position)
                {

                    ContactBlocker blocker = new ContactBlocker();


                    switch (position) {
                        case 0:
                            // Player starts only when the file is still on disk; otherwise the
                            // dialog just closes. Request code 1001 makes onActivityResult show
                            // the ad on return.
                            File file = new File(filePath);
                            if(file.exists()) {
                                reloadInterstitialAd();
                                Intent intentTmPlayer = new Intent(getContext(), TMSAudioPlayerActivity.class);
                                intentTmPlayer.putExtra(EXTRA_FILE_PATH, filePath);
                                intentTmPlayer.putExtra(EXTRA_CONTACT_NAME, record.getContactName());
                                intentTmPlayer.putExtra(EXTRA_PHONE_NUMBER, record.getPhoneNumber());
                                startActivityForResult(intentTmPlayer, 1001);
                            }
                            break;
                        case 1:
                        try {
                            // Opens the delete screen for the outgoing list as a whole; no extra
                            // identifies this recording.
                            Intent intent = new Intent(hostContext, TMSAppsDeleteActivity.class);
                            intent.putExtra(EXTRA_LIST_TYPE, LIST_TYPE_OUTGOING);
                            startActivity(intent);
                        } catch (Exception ex) {
                            if (AppConfig.debug)
                                Log.e(getClass().getName(), "Error: " + ex.getMessage());
                        }


                            break;
                        case 2:
                            // After marking a favourite, the list is re-read and the adapter
                            // refilled so the row reflects the change at once; addAll is skipped
                            // for an empty result but setItems still receives it.
                            blocker.addToFavourites(record, CONTACT_TABLE, getContext());
                            outgoingRecordings.clear();
                            outgoingRecordings = blocker.getCallRecords(getContext(),CONTACT_TABLE);
                            recordingAdapter.clear();
                            if(outgoingRecordings.size()>0){
                                recordingAdapter.addAll(outgoingRecordings);
                            }
                            recordingAdapter.setItems(outgoingRecordings);
                            recordingAdapter.notifyDataSetChanged();

                            Toast.makeText(hostContext, "Added in favourites list", Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            // selectedRecording is the same record the menu was opened for, since
                            // the list click sets it just before calling showRecordingMenu.
                            String phoneNumber = selectedRecording.getPhoneNumber();
                            // Passes name and number to ContactBlocker to ignore this number; the
                            // list is not reloaded here, so any change shows on the next onResume.
                            blocker.ignoreNumber(selectedRecording.getContactName(),
                                    phoneNumber,
                                    getContext());

                            break;
                        case 4:
                            try {
                                String phoneNumbera = selectedRecording.getPhoneNumber();
                                // Opens the system insert-contact screen with the number
                                // prefilled; a failure to start it is ignored.
                                Intent intent = new Intent(Intent.ACTION_INSERT);
                                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumbera);
                                startActivity(intent);
                            } catch (Exception e) {

                            }
                            break;
                        case 5:
                            try {
                                // A tel: URI with ACTION_DIAL opens the dialer with the number
                                // entered but does not place the call.
                                String phoneNumbera = "tel:"
                                        + selectedRecording.getPhoneNumber();
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumbera));
                                startActivity(intent);
                            } catch (Exception e) {

                            }

                            break;
                        case 6:
                            File shareFile = new File(filePath);
                            if (shareFile.exists()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setDataAndType( FileProvider.getUriForFile( getContext(),
                                            getContext().getPackageName() +".provider", shareFile),"audio/*");
                                    // The stream extra repeats the data URI so receivers that read
                                    // either one get the file.
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareIntent.getData());
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    if(shareIntent.resolveActivity(getActivity().getPackageManager()) != null)
                                        startActivity(shareIntent);
                                }
                                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("audio/*");
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + filePath));
                                    startActivity(Intent.createChooser(intent, "Share audio"));
                                }

                            }
                            break;
                        default:
                            // Unknown position: return early so the dialog stays open.
                            return;

                    }
                    optionsDialog.dismiss();
                }

                // Positions 0 to 4 follow the five-item menu for unknown numbers; Play, Delete and
                // Share act as in the longer menu.
                private void handleUnknownContactOption(int position) {


                    ContactBlocker blocker = new ContactBlocker();

                    switch (position) {
                        case 0:
                            File file = new File(filePath);
                            if(file.exists()) {
                                reloadInterstitialAd();
                                Intent intentTmPlayer = new Intent(getContext(), TMSAudioPlayerActivity.class);
                                intentTmPlayer.putExtra(EXTRA_FILE_PATH, filePath);
                                intentTmPlayer.putExtra(EXTRA_CONTACT_NAME, record.getContactName());
                                intentTmPlayer.putExtra(EXTRA_PHONE_NUMBER, record.getPhoneNumber());
                                startActivityForResult(intentTmPlayer, 1001);
                            }
                            break;
                        case 1:

                            try {

                                Intent intent = new Intent(hostContext, TMSAppsDeleteActivity.class);
                                intent.putExtra(EXTRA_LIST_TYPE, LIST_TYPE_OUTGOING);
                                startActivity(intent);

                            } catch (Exception ex) {
                                if (AppConfig.debug)
                                    Log.e(getClass().getName(), "Error: " + ex.getMessage());
                            }
                            break;
                        case 2:
                            // Opens the contact picker in set-contact mode with the recording id
                            // and table name, so the chosen contact can be written back to this
                            // row; the list is refreshed by the next onResume.
                            Intent intentSetInfo = new Intent(getContext(), TMSAppsPhoneContactActivity.class);

                            intentSetInfo.putExtra(EXTRA_SET_CONTACT, true);
                            intentSetInfo.putExtra(EXTRA_RECORDING_ID, record.getRecordId());
                            intentSetInfo.putExtra(EXTRA_TABLE_NAME, CONTACT_TABLE);

                            startActivity(intentSetInfo);
                            break;
                        case 3:
                            // Same favourite-and-reload steps as the longer menu's position 2.
                            blocker.addToFavourites(record, CONTACT_TABLE, getContext());
                            outgoingRecordings.clear();
                            outgoingRecordings = blocker.getCallRecords(getContext(),CONTACT_TABLE);
                            recordingAdapter.clear();
                            if(outgoingRecordings.size()>0){
                                recordingAdapter.addAll(outgoingRecordings);
                            }
                            recordingAdapter.setItems(outgoingRecordings);
                            recordingAdapter.notifyDataSetChanged();

                            Toast.makeText(hostContext, "Added in favourites list", Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            File shareFile = new File(filePath);
                            if (shareFile.exists()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setDataAndType( FileProvider.getUriForFile( getContext(),
                                            getContext().getPackageName() +".provider", shareFile),"audio/*");
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, shareIntent.getData());
                                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    if(shareIntent.resolveActivity(getActivity().getPackageManager()) != null)
                                        startActivity(shareIntent);
                                }
                                else  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("audio/*");
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + filePath));
                                    startActivity(Intent.createChooser(intent, "Share audio"));
                                }
                            }
                            break;
                        default:
                            return;
                    }

                    optionsDialog.dismiss();
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }






    /**
     * Draws the dialog's menu rows, pairing each label with an icon; icon order must match the two
     * label arrays in showRecordingMenu.
     */
    public class MenuItemAdapter extends ArrayAdapter<String> {
        private  String[] menuItems;
        private Context context;
        private  String contactInfo;

        public MenuItemAdapter(Context context, int textViewResourceId,
                               String[] menuItems, String contactInfo) {
            super(context, textViewResourceId, menuItems );
            this.menuItems = menuItems;
            this.context = context;
            this.contactInfo = contactInfo;
        }

        /**
         * Icons for the seven-item menu by position; positions outside 0 to 6 leave the image
         * unchanged.
         */
        private void setFullMenuIcon(int position, ImageView imageView){
            if (position == 0){
                imageView.setImageResource(R.drawable.ic_media_play);
            }
            if (position == 1){
                imageView.setImageResource(R.drawable.ic_menu_delete);
            }
            if (position == 2){
                imageView.setImageResource(R.drawable.favourate);
            }
            if (position == 3){
                imageView.setImageResource(R.drawable.ic_menu_blocked_user);
            }
            if (position == 4){
                imageView.setImageResource(R.drawable.add_contact);
            }
            if (position == 5){
                imageView.setImageResource(R.drawable.ic_menu_call);
            }
            if (position == 6){
                imageView.setImageResource(R.drawable.ic_menu_share);
            }
        }

        /**
         * Icons for the five-item menu; position 2 shows the add-contact icon for Set Contact and
         * position 3 the favourite icon.
         */
        private void setShortMenuIcon(int position, ImageView imageView){
            if (position == 0){
                imageView.setImageResource(R.drawable.ic_media_play);
            }
            if (position == 1){
                imageView.setImageResource(R.drawable.ic_menu_delete);
            }
            if (position == 2){
                imageView.setImageResource(R.drawable.add_contact);
            }
            if (position == 3){
                imageView.setImageResource(R.drawable.favourate);
            }
            if (position == 4){
                imageView.setImageResource(R.drawable.ic_menu_share);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a new row only when no recycled view is supplied; otherwise the recycled
            // row is filled again.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dialog, parent, false);
            }

            TextView textView = null;
            ImageView imageView = null;

            try {
                textView = (TextView) convertView.findViewById(R.id.textView1);
                imageView = (ImageView) convertView.findViewById(R.id.imageView_logo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (textView != null) {
                    // Label comes from the array the adapter was built with, indexed by the same
                    // position as the icon.
                    textView.setText(menuItems[position]);
                } else
                    textView.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Same marker test as the menu choice, so each position gets the icon of the label
            // shown beside it.
            if (contactInfo.contains(UNKNOWN_CONTACT)) {
                setShortMenuIcon(position, imageView);
            } else {
                setFullMenuIcon(position, imageView);
            }
            return convertView;
        }

    }
    /**
     * Request code 1001 is the one used to start the player, so the ad is shown only after
     * playback returns; the cast expects the host to be TMSAppsMainActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent  data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1001){
            TMSAppsMainActivity mainActivity = (TMSAppsMainActivity) getActivity();
            if (mainActivity != null) mainActivity.showInterstitialAd();
        }
    }

    /**
     * Asks the host activity to load a new interstitial before the player opens; nothing happens
     * while the fragment is detached and getActivity returns null.
     */
    private void reloadInterstitialAd() {
        TMSAppsMainActivity mainActivity = (TMSAppsMainActivity) getActivity();
        if (mainActivity != null) mainActivity.reloadInterstitialAd();
    }

    /**
     * Sets hostContext from the attached activity before the view and list are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hostContext = getActivity();
    }

    /**
     * Supplies the layout holding the list that onActivityCreated looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_t_m_s_apps_outgoing_recording, container, false);
    }
}
