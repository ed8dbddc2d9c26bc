/*
 * Shows the privacy policy string resource in the content view of the shared text layout. The
 * screen holds no state and offers no actions.
 */
package com.zenribex.phonecallrecorder;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TMSPrivacyPolicyActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		((TextView) findViewById(R.id.textView_content)).setText(R.string.privacy_policy_text);
	}
}
