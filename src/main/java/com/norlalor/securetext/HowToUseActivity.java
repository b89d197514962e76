/*
 * Shows a swipeable walkthrough of six drawable images, one per page, and offers a menu action
 * that skips straight to MainActivity. onCreate wires a ViewPager to the nested
 * FragmentStatePagerAdapter, which reads the howToUseImagesId array, so that array alone decides
 * how many pages there are and in what order.
 */
package com.norlalor.securetext;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

public class HowToUseActivity extends FragmentActivity {
	
	private ViewPager howToUsePager;
    private PagerAdapter mPagerAdapter;
    /**
     * Both getCount and getItem index this array, so adding or removing an entry changes the
     * number of pages without any other edit.
     */
    private int howToUseImagesId[] = new int[] {
    		R.drawable.how_to_use_1,
    		R.drawable.how_to_use_2,
    		R.drawable.how_to_use_3,
    		R.drawable.how_to_use_4,
    		R.drawable.how_to_use_5,
    		R.drawable.how_to_use_6,
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_to_use);
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4285f4")));
		setTitle("How To Use");
		
		howToUsePager = (ViewPager) findViewById(R.id.howToUsePager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        howToUsePager.setAdapter(mPagerAdapter);
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_how_to_use, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.skip:
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			// Finishing removes the walkthrough from the back stack, so Back from MainActivity
			// does not return here.
			finish();
			result = true;
			break;
		default:
			// Any item other than skip goes to the framework default, which then decides the
			// return value.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * FragmentStatePagerAdapter may destroy fragments for off-screen pages and rebuild them later
	 * through getItem, which is why getItem builds a fresh fragment on every call.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// position runs from 0 to getCount() - 1, for example 0 to 5 for six images, so the
			// index stays inside the array.
			return new HowToUseSliderFragment(howToUseImagesId[position]);
		}

		@Override
		public int getCount() {
			return howToUseImagesId.length;
		}
	}

}
