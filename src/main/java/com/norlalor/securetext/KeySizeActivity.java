/*
 * Lets the user pick one of four key sizes, 512, 1024, 1536 or 2048, stored under the KEY_SIZE
 * preference. Four frame layouts act as option tiles. The shared click listener saves the chosen
 * size and calls setView, which clears all four check marks and draws one on the tile matching the
 * stored value. The done menu item moves on to UserInputActivity and finishes this screen, while a
 * BillingProcessor created in onCreate refreshes the IS_PRODUCT_PURCHASED flag and is released in
 * onDestroy.
 */
package com.norlalor.securetext;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.norlalor.securetext.utility.Debug;
import com.norlalor.securetext.utility.KeyStorageUtility;
import com.norlalor.securetext.utility.PrefHelper;

public class KeySizeActivity extends Activity {
	
	/**
	 * f1 to f4 are the tappable tiles for 512, 1024, 1536 and 2048 in that order; imageView1 to
	 * imageView4 hold their matching check marks.
	 */
	private FrameLayout f1, f2, f3, f4;
	private ImageView imageView1, imageView2, imageView3, imageView4;
	
	private BillingProcessor bp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_key_size);
		
		Debug.trace("TAG", "PUBLIC KEY : " + KeyStorageUtility.getInstance().getPublicKey());
		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4285f4")));
		setTitle("Key Size");
		
		f1 = (FrameLayout) findViewById(R.id.f1);
		f2 = (FrameLayout) findViewById(R.id.f2);
		f3 = (FrameLayout) findViewById(R.id.f3);
		f4 = (FrameLayout) findViewById(R.id.f4);
		
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imageView4 = (ImageView) findViewById(R.id.imageView4);
		
		f1.setOnClickListener(clickListener);
		f2.setOnClickListener(clickListener);
		f3.setOnClickListener(clickListener);
		f4.setOnClickListener(clickListener);
		
		// Only initialization is handled; the purchase, restore and error callbacks do nothing on
		// this screen.
		bp = new BillingProcessor(this, BaseConstant.LICENSE_KEY, new BillingProcessor.IBillingHandler() {
			
			@Override
			public void onProductPurchased(String productId, TransactionDetails details) {
				
			}
			
			@Override
			public void onPurchaseHistoryRestored() {
				
			}
			
			@Override
			public void onBillingInitialized() {
				// The flag is overwritten only when loading owned purchases succeeds; on failure
				// the previously stored value stays.
				if(bp.loadOwnedPurchasesFromGoogle()) {
					PrefHelper.setBoolean("IS_PRODUCT_PURCHASED", bp.isPurchased("norlalor.securetext.unlimited"));
				}
			}
			
			@Override
			public void onBillingError(int errorCode, Throwable error) {
			}
		});
		// Called after the views are bound, so the tile for the stored or default size already
		// shows its mark at launch.
		setView();
	}
	
	/**
	 * This field initializer runs while the activity is constructed, before onCreate, so the
	 * listener exists when onCreate attaches it to the tiles.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each case saves the size and then redraws, so the mark moves at once; ids not listed
			// here are ignored.
			switch (v.getId()) {
			case R.id.f1:
				PrefHelper.setInt("KEY_SIZE", 512);
				setView();
				break;
				
			case R.id.f2:
				PrefHelper.setInt("KEY_SIZE", 1024);
				setView();
				break;
				
			case R.id.f3:
				PrefHelper.setInt("KEY_SIZE", 1536);
				setView();
				break;
				
			case R.id.f4:
				PrefHelper.setInt("KEY_SIZE", 2048);
				setView();
				break;

			default:
				break;
			}
		}
	};
	
	private void setView() {
		// Defaults to 2048 when the preference was never set, so a first launch marks the fourth
		// tile.
		int keySize = PrefHelper.getInt("KEY_SIZE", 2048);
		// All four marks are cleared first so that only one tile stays marked; resource id 0
		// removes the image and colour 0 leaves a transparent background.
		imageView1.setImageResource(0);
		imageView1.setBackgroundColor(0);
		imageView2.setImageResource(0);
		imageView2.setBackgroundColor(0);
		imageView3.setImageResource(0);
		imageView3.setBackgroundColor(0);
		imageView4.setImageResource(0);
		imageView4.setBackgroundColor(0);
		// A stored value outside the four sizes leaves every tile unmarked.
		if(keySize == 512) {
			imageView1.setImageResource(R.drawable.ic_action_accept_white);
			imageView1.setBackgroundColor(getResources().getColor(R.color.normal));
		}
		else if(keySize == 1024) {
			imageView2.setImageResource(R.drawable.ic_action_accept_white);
			imageView2.setBackgroundColor(getResources().getColor(R.color.normal));
		}
		else if(keySize == 1536) {
			imageView3.setImageResource(R.drawable.ic_action_accept_white);
			imageView3.setBackgroundColor(getResources().getColor(R.color.normal));
		}
		else if(keySize == 2048) {
			imageView4.setImageResource(R.drawable.ic_action_accept_white);
			imageView4.setBackgroundColor(getResources().getColor(R.color.normal));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.key_size_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if(item.getItemId() == R.id.done) {
			Intent intent = new Intent(this, UserInputActivity.class);
			startActivity(intent);
			// Finishing means Back from UserInputActivity does not return to this screen.
			finish();
			result = true;
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onDestroy() {
		// The null check covers a destroy that happens before onCreate assigned bp.
		if(bp != null)
			bp.release();
		super.onDestroy();
	}
}
