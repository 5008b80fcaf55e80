/*
 * Serves a fixed list of fragments to a ViewPager, page n being list item n. FragmentPagerAdapter
 * tags each page with the pager id and its position, which the tests use to find pages.
 */
package com.telbero.NavalBattle.schermogioco;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Le pagine del ViewPager, nell'ordine della lista data.
 */
public class PagesAdapter extends FragmentPagerAdapter {
	private final List<Fragment> fragments;

	public PagesAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
