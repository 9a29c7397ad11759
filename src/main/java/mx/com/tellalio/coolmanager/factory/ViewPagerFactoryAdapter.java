/*
 * Adapts two pages to a ViewPager using platform fragments. instantiateItem and destroyItem queue
 * attach, add and detach steps on one shared transaction, which finishUpdate commits and executes.
 * A page's fragment is found again by a tag built from the container id and position, so a
 * detached page is reattached rather than recreated.
 */
package mx.com.tellalio.coolmanager.factory;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import mx.com.tellalio.coolmanager.CoolManager;

/**
 * One page per factory-settings tab, each a CoolManager.DummySectionFragment numbered by its
 * position, over the platform FragmentManager that FactorySettingsActivity hands in.
 */
public class ViewPagerFactoryAdapter extends PagerAdapter {

	private static final int PAGES = 2;
	private final FragmentManager fm;
	private FragmentTransaction transaction = null;

	public ViewPagerFactoryAdapter(FragmentManager fm) {
		this.fm = fm;
	}

	@Override
	public int getCount() {
		return PAGES;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The pager may call instantiateItem and destroyItem more than once before finishUpdate;
		// all of those calls go into the one open transaction.
		if (transaction == null) transaction = fm.beginTransaction();
		String tag = "factory:" + container.getId() + ":" + position;
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment != null) {
			transaction.attach(fragment);
		} else {
			fragment = new CoolManager.DummySectionFragment();
			Bundle args = new Bundle();
			// Section numbers start at 1: position 0 gets 1 and position 1 gets 2.
			args.putInt(CoolManager.DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
			fragment.setArguments(args);
			transaction.add(container.getId(), fragment, tag);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null) transaction = fm.beginTransaction();
		transaction.detach((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			fm.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
