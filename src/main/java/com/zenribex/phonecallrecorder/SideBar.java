/*
 * Draws a fixed A to Z column and turns touches on it into list jumps. setListView links a
 * ListView whose adapter serves as the SectionIndexer; touching or dragging maps the vertical
 * position to a letter, asks the indexer where that section starts and selects that row. Letters
 * are 29 pixels apart, both when drawn and when hit-tested.
 */
package com.zenribex.phonecallrecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class SideBar extends View {

	private char[] letters = null;
	private ListView listView = null;
	private SectionIndexer sectionIndexter = null;

	public SideBar(Context context) {
		super(context);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		letters = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
				'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
				'W', 'X', 'Y', 'Z' };
		setBackgroundColor(0x44FFFFFF);

	}

	/**
	 * Must be called before any touch, since onTouchEvent uses listView; the adapter has to
	 * implement SectionIndexer or the cast throws.
	 */
	public void setListView(ListView _list) {
		listView = _list;
		sectionIndexter = (SectionIndexer) _list.getAdapter();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(0xFFA6A9AA);
		paint.setTextSize(22);
		paint.setTextAlign(Paint.Align.CENTER);
		float widthCenter = getMeasuredWidth() / 2;
		// One letter every 29 pixels, top to bottom
		for (int i = 0; i < letters.length; i++) {
			// Letter i sits on baseline 29 + 29 * i, so A is at 29 and Z at 754.
			canvas.drawText(String.valueOf(letters[i]), widthCenter, 29 + i * 29,
					paint);
		}

		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Index of the letter under the touch point
		int i = (int) event.getY() / 29;
		if (i >= letters.length) {
			i = letters.length - 1;
		} else if (i < 0) {
			i = 0;
		}
		if ((event.getAction() == MotionEvent.ACTION_DOWN)
				|| (event.getAction() == MotionEvent.ACTION_MOVE)) {

			if (sectionIndexter == null) {
				try {
					sectionIndexter = (SectionIndexer) listView.getAdapter();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The char widens to its code, so D arrives as section 68; a result of -1 leaves the
			// list as it is.
			int position = sectionIndexter.getPositionForSection((letters[i]));
			if (position == -1) {
				return true;
			}
			listView.setSelection(position);
		}
		// Returning true for every event keeps move events coming after the first touch.
		return true;
	}
}
