package mx.com.tellalio.coolmanager.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * The pages of a connected control: Control, and Log for a DTC control (controlModel false).
 * A state adapter makes its own fragments, so the search page kept by ViewPagerSearchAdapter under
 * position 0 never comes back here.
 */
public class ViewPagerTabsAdapter extends FragmentStatePagerAdapter {

	private boolean controlModel = false;

	public ViewPagerTabsAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setControlModel(boolean model) {
		controlModel = model;
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return new FragmentControl();
		}
		return new FragmentLog();
	}

	@Override
	public int getCount() {
		return controlModel ? 1 : 2;
	}
}
