/*
 * Gives a pager one page: getCount is 1, and getItem returns a new FragmentSearch without reading
 * the position, so position 0 is the only page asked for.
 */
package mx.com.tellalio.coolmanager.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The pager's single page while no control is connected.
 */
public class ViewPagerSearchAdapter extends FragmentPagerAdapter {

	public ViewPagerSearchAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return new FragmentSearch();
	}

	@Override
	public int getCount() {
		return 1;
	}
}
