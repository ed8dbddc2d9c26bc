/*
 * Encodes every .raw file in the raw recordings folder into an MP3 in the Incoming or Outgoing
 * folder beside it, on a background thread, then shows how many files were done. Each file gets
 * its own encoder setup and release. The raw file is deleted after encoding returns.
 */
package com.zenribex.phonecallrecorder;

import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Encodes the raw recordings that were left unencoded into their MP3 files, away from the main thread.
 */
public class TMSAppsEncodeMP3Activity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_encode_mp3);
		final TextView statusView = (TextView) findViewById(R.id.textView_encode_status);
		// Read on the main thread before the worker starts; the quality defaults to 5 when the
		// preference was never set.
		final int quality = PreferenceManager.getDefaultSharedPreferences(this).getInt("seekBarPreference", 5);
		final String recorderDir = Environment.getExternalStorageDirectory() + "/recorderfiles/PhoneCallRecorder";
		new Thread(new Runnable() {
			@Override
			public void run() {
				// listFiles gives null when the raw folder is missing, which leads to the
				// zero-count message.
				File[] rawFiles = new File(recorderDir + "/raw").listFiles();
				int encoded = 0;
				if (rawFiles != null) {
					for (File rawFile : rawFiles) {
						String name = rawFile.getName();
						if (!name.endsWith(".raw")) {
							continue;
						}
						// Example: call_IN_111.raw becomes Incoming/call_IN_111.MP3; a name
						// without IN_ goes to Outgoing.
						File outDir = new File(recorderDir, name.contains("IN_") ? "Incoming" : "Outgoing");
						outDir.mkdirs();
						File mp3File = new File(outDir, name.replace(".raw", ".MP3"));
						TMSAppsRecordAudioService.initEncoder(1, 16000, 128, 1, 2, quality);
						TMSAppsRecordAudioService.encodeFile(rawFile.getAbsolutePath(), mp3File.getAbsolutePath());
						TMSAppsRecordAudioService.releaseEncoder();
						rawFile.delete();
						encoded++;
					}
				}
				// Copied to a final local because the inner Runnable can only capture final
				// values; the view is then changed through runOnUiThread, since views may only be
				// touched on the main thread.
				final int done = encoded;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (done == 0) {
							statusView.setText("No recording is waiting to be encoded");
						} else {
							statusView.setText(done + " recording(s) encoded to MP3");
						}
					}
				});
			}
		}).start();
	}
}
