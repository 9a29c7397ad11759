/*
 * Shows a two-tab factory settings screen in which the action bar tabs and a swipeable ViewPager
 * stay in step: swiping selects the matching tab, and choosing a tab moves the pager. While the
 * activity is open it clears CoolManager.flagRelayStatusActivity. On destroy it sets that flag
 * back, clears flagInGetFactoySettings, drops its static handler and notifies
 * RelayStatusActivity's handler if one exists. Other code can close the screen by sending
 * END_ACTIVITY to mHandler.
 */
package mx.com.tellalio.coolmanager;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;

import mx.com.tellalio.coolmanager.factory.ViewPagerFactoryAdapter;

public class FactorySettingsActivity extends FragmentActivity implements ActionBar.TabListener {
	
	static final String TAG = "FactorySettingsActivity";
	
	 ViewPager mViewPager;
	 ActionBar ab;
	 ActionBar.Tab tab;
	 
	/* Global Handler to handle MSG Flags */
	public static Handler mHandler = null;
	/**
	 * This is the only message code mHandler acts on; any other code is logged and ignored.
	 */
	public static final int END_ACTIVITY = 1;
	
	//  Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_factory_settings_main);
		
		// This flag stays false for as long as this activity lives; onDestroy sets it back to
		// true.
		CoolManager.flagRelayStatusActivity = false;
		
		/*  Configure ActionBar  */
		ab = getActionBar();
	    ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    ab.setDisplayHomeAsUpEnabled(false);
	    ab.setDisplayShowTitleEnabled(true);
	    
		//  Asignamos nuestro ViewPager y asignamos Listener para saber cuando se ha hecho Scroll
	    mViewPager = (ViewPager) findViewById(R.id.pager);
	    final FragmentManager fm = getFragmentManager();
	    // Swiping to a page selects the tab with the same index, so tab order must match the
	    // adapter's page order.
	    ViewPager.SimpleOnPageChangeListener ViewPagerListener = new ViewPager.SimpleOnPageChangeListener(){
	    	@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				ab.setSelectedNavigationItem(position);
			}
	    };
	   
	    mViewPager.setOnPageChangeListener(ViewPagerListener);
	
	    //  Nuestro adapter para suministrar los fragments y vistas a cada TAB y sus posiciones
	    ViewPagerFactoryAdapter viewpageradapter = new ViewPagerFactoryAdapter(fm);
	    mViewPager.setAdapter(viewpageradapter);
	    
	    //  Mediante el listener del tab seteamos la posicion en el ViewPager
	    ActionBar.TabListener tabListener = new ActionBar.TabListener(){
			// Both tabs share this listener, which moves the pager to the tab's position;
			// positions follow addTab order, so the first tab added is 0.
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				FactorySettingsActivity.this.mViewPager.setCurrentItem(tab.getPosition());
			}
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}   	
	    };
		tab = ab.newTab()
               .setText(getResources().getString(R.string.title_fragment_factory_settings1))
               .setTabListener(tabListener);
		ab.addTab(tab);		
		 
		  //  Implementamos y agregamos la propiedad y listener
		tab = ab.newTab()
		     .setText(getResources().getString(R.string.title_fragment_factory_settings2))
		     .setTabListener(tabListener);		
		ab.addTab(tab);		
		
		// The handler is created on the UI thread in onCreate, so its messages run there. It
		// replaces any earlier instance in the static field, and it is null before onCreate and
		// after onDestroy, so senders must check it first.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				switch(msg.what)
				{
				case END_ACTIVITY:
					finish();
					break;
				default:
					Log.e(TAG, "RelayStatusActivity Handler, Invalid Msg" + msg.what);
					break;
				}
			} // handlerMessage - END
		};	
	}// onCreate - END	
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		CoolManager.flagRelayStatusActivity = true;
		CoolManager.flagInGetFactoySettings = false;
		// Once this is cleared, senders that check the field find no handler for a destroyed
		// activity.
		mHandler = null;
		// The notice is sent only when RelayStatusActivity currently has a handler.
		if(RelayStatusActivity.mHandler != null)
		{
			Message msg = Message.obtain(RelayStatusActivity.mHandler, 3);
			msg.sendToTarget();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// This is the same pager move as the local tab listener.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		
	}
		
}// FactorySettingsActivity - End
