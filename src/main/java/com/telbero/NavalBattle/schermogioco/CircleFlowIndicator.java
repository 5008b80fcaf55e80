/*
 * Draws one gray dot per page, centred in the view, and a white dot that slides between them as
 * the pager scrolls; setmCount sets how many dots and updateScroll where the white one sits, each
 * redrawing.
 */
package com.telbero.NavalBattle.schermogioco;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Un puntino per pagina, quello della pagina mostrata in evidenza.
 */
public class CircleFlowIndicator extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mCount;
	private int scrollPosition;
	private float scrollOffset;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmCount(int count) {
		mCount = count;
		invalidate();
	}

	public int getScrollPosition() {
		return scrollPosition;
	}

	public void updateScroll(int position, float offset) {
		scrollPosition = position;
		scrollOffset = offset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 4f;
		float step = radius * 4;
		// Dots have radius height/4 and centres 4 radii apart, centred as a row: width 200, height
		// 20 and three dots give radius 5, step 20, left 80 and centres 80, 100, 120.
		float left = (getWidth() - step * (mCount - 1)) / 2f;
		paint.setColor(Color.GRAY);
		for (int i = 0; i < mCount; i++)
			canvas.drawCircle(left + i * step, getHeight() / 2f, radius, paint);
		paint.setColor(Color.WHITE);
		// The offset moves the white dot between neighbours: position 0 with offset 0.5 puts it at
		// 90 in that example.
		canvas.drawCircle(left + (scrollPosition + scrollOffset) * step, getHeight() / 2f, radius, paint);
	}
}
