/*
 * Displays a single image as one page of the how-to slider. The image resource id is kept in the
 * fragment arguments under "imageId" and read in onCreateView.
 */
package com.norlalor.securetext;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class HowToUseSliderFragment extends Fragment {

	/**
	 * Android needs a public no-argument constructor to recreate the fragment.
	 */
	public HowToUseSliderFragment() {
	}

	public HowToUseSliderFragment(int imageId) {
		// Kept in the arguments, which the pager restores after rotation
		Bundle args = new Bundle();
		args.putInt("imageId", imageId);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ImageView imageView = (ImageView) inflater.inflate(
				R.layout.fragment_how_to_use, container, false);
		imageView.setImageResource(getArguments().getInt("imageId"));
		return imageView;
	}
}
