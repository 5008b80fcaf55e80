/*
 * A ViewPager with nothing added but the constructor used when it is inflated from a layout.
 */
package com.telbero.NavalBattle.schermogioco;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Il ViewPager della schermata principale.
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
