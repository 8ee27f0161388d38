package com.lanralio.apps.spectre.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

/**
 * One dashboard page: a ring filled by the fraction of the goal and the value text. The values are
 * kept, so they can be set before the page has a view and are shown when it is made.
 */
public class RingPageFragment extends Fragment {

	private float fraction = 0;
	private String value = "";
	private ProgressBar ringView;
	private TextView textViewValue;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_ring, container, false);
		ringView = (ProgressBar) view.findViewById(R.id.ringView);
		textViewValue = (TextView) view.findViewById(R.id.textViewValue);
		show();
		return view;
	}

	public void setRingView(float fraction) {
		this.fraction = fraction;
		show();
	}

	public void setValue(String value) {
		this.value = value;
		show();
	}

	/**
	 * Takes the values of the page this one stands for, e.g. a page the fragment manager restored.
	 */
	public void keepValuesOf(RingPageFragment page) {
		setRingView(page.fraction);
		setValue(page.value);
	}

	private void show() {
		if (ringView == null) return;
		// The bar keeps its progress within 0..100: 1 or more is a full ring, Infinity too, and
		// NaN, cast to 0, an empty one.
		ringView.setProgress((int) (fraction * 100));
		textViewValue.setText(value);
	}
}
