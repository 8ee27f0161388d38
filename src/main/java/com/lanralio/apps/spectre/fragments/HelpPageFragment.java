package com.lanralio.apps.spectre.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

/**
 * One help page: its text, with the stored watch version put in where the text asks for it.
 */
public class HelpPageFragment extends Fragment {

	public static HelpPageFragment newInstance(int textId) {
		HelpPageFragment fragment = new HelpPageFragment();
		Bundle args = new Bundle();
		args.putInt("textId", textId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help_page, container, false);
		String watchVersion = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE).getString("watchversion", "-");
		TextView textViewHelp = (TextView) view.findViewById(R.id.textViewHelp);
		textViewHelp.setText(getString(getArguments().getInt("textId"), watchVersion));
		// The notifications page is light: HelpFragment shows its title in dark grey there.
		if (getArguments().getInt("textId") == R.string.help_text_notifications) {
			view.setBackgroundResource(R.color.lightgray);
			textViewHelp.setTextColor(Color.BLACK);
		}
		return view;
	}
}
