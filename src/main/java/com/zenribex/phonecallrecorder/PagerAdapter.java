/*
 * Supplies a two-page pager. Position 0 builds the incoming-recordings fragment and every other
 * position builds the outgoing one, so the count of 2 must match these branches.
 */
package com.zenribex.phonecallrecorder;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class PagerAdapter extends FragmentStateAdapter {

	public PagerAdapter(FragmentActivity activity) {
		super(activity);
	}

	@NonNull
	@Override
	public Fragment createFragment(int position) {
		if (position == 0) {
			return IncomingRecordingFragment.newInstance();
		}
		return OutgoingRecordingFragment.newInstance();
	}

	@Override
	public int getItemCount() {
		return 2;
	}
}
