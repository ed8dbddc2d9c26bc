/*
 * Plays the recording file named by the FILE_PATH extra as soon as the screen opens, showing the
 * contact name and number extras above it. One button toggles between pause and resume, and the
 * player is released when the activity is destroyed.
 */
package com.zenribex.phonecallrecorder;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

public class TMSAudioPlayerActivity extends AppCompatActivity {

	private MediaPlayer mediaPlayer;
	private Button playButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);
		((TextView) findViewById(R.id.textView_player_name)).setText(getIntent().getStringExtra("CONTACT_NAME"));
		((TextView) findViewById(R.id.textView_player_number)).setText(getIntent().getStringExtra("PHONE_NUMBER"));
		playButton = (Button) findViewById(R.id.button_play_pause);
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(getIntent().getStringExtra("FILE_PATH"));
			// prepare is synchronous, so start can follow at once; a missing or unreadable source
			// throws IOException from these calls.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			// nothing to play: the file is missing or unreadable
			playButton.setEnabled(false);
		}

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label shows the next action: Play while paused, Pause while playing.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playButton.setText("Play");
				} else {
					mediaPlayer.start();
					playButton.setText("Pause");
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Frees the player's native resources; the player must not be used after this.
		mediaPlayer.release();
		super.onDestroy();
	}
}
