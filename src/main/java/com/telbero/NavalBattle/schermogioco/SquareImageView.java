/*
 * An ImageView measured normally and then made as tall as it is wide, so grid cells stay square
 * whatever height the layout offers.
 */
package com.telbero.NavalBattle.schermogioco;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * L'immagine di una casella della griglia, alta quanto larga.
 */
public class SquareImageView extends ImageView {

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
