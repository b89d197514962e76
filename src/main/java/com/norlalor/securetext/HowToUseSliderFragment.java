package com.norlalor.securetext;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class HowToUseSliderFragment extends Fragment {

	private int imageId;

	public HowToUseSliderFragment() {
	}

	public HowToUseSliderFragment(int imageId) {
		this.imageId = imageId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ImageView imageView = (ImageView) inflater.inflate(
				R.layout.fragment_how_to_use, container, false);
		imageView.setImageResource(imageId);
		return imageView;
	}
}
