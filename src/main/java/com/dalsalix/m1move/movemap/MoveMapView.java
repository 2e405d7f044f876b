package com.dalsalix.m1move.movemap;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.dalsalix.m1move.R;
import com.dalsalix.m1move.sms.DalsalixSmsMessage;

/**
 * Shows a find-nearest reply with a theme. The theme is built once the view has a size, then a
 * loop on the UI thread ticks and repaints it every getSleepTime() ms until stopped or detached.
 */
public class MoveMapView extends View {
	private DalsalixSmsMessage sms;
	private int themeId = R.id.move_map_theme1;
	private boolean running = false;
	Theme theme = null;

	private final Runnable loop = new Runnable() {
		public void run() {
			if (theme == null && getWidth() > 0 && getHeight() > 0)
				theme = Theme.createTheme(getContext(), themeId, getWidth(), getHeight());
			if (theme != null) {
				theme.tick();
				invalidate();
				postDelayed(this, theme.getSleepTime());
			}
		}
	};

	public MoveMapView(Context context) {
		super(context);
	}

	public void setSmsAndStart(DalsalixSmsMessage sms) {
		this.sms = sms;
		restart();
	}

	public void stop() {
		running = false;
		removeCallbacks(loop);
	}

	/**
	 * Parses the message again, since the parser is shared, and rebuilds the theme.
	 */
	public void restart() {
		Theme.handleMessage(sms);
		running = true;
		rebuild();
	}

	/**
	 * @param menuItemId one of R.id.move_map_theme1..5
	 */
	public void setTheme(int menuItemId) {
		themeId = menuItemId;
		rebuild();
	}

	/**
	 * Drops the theme and, if running, starts the single loop over; it builds the theme again.
	 */
	private void rebuild() {
		theme = null;
		removeCallbacks(loop);
		if (running)
			post(loop);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		rebuild();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		rebuild();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(loop);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (theme != null)
			theme.paint(canvas);
	}
}
