/*
 * Backs a ViewPager with a caller-owned fragment list, serving items by position and counting that
 * list.
 */
package cn.dalmevel.client;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class SimplePageAdapter extends FragmentStatePagerAdapter {
	   /**
	    * Held by reference, so the owner changing the list changes getItem and getCount.
	    */
	   private List<Fragment> fragments; 
	  
	    public SimplePageAdapter(FragmentManager fm, List<Fragment> fragments) {
	        super(fm);
	        this.fragments = fragments;
	    }

	    // 得到每个item
	    @Override
	    public Fragment getItem(int position) {
	        return fragments.get(position);
	    }

	    // item 数量
	    @Override
	    public int getCount() {
        return fragments.size();
	   }
}
