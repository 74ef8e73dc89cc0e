/*
 * Shows a resource's word list as a frameless dialog of expandable groups, which can open on one
 * requested word. The factories put the resource id, and optionally the word, into the arguments.
 * onCreate builds a ResourceHelper from those arguments and onCreateView binds a StringAdapter
 * over it. onViewCreated then expands and scrolls to the group whose text equals the word. The
 * close button dismisses the dialog.
 */
package com.fennotra.news.view.fragment.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.fennotra.news.R;
import com.fennotra.news.datalayer.ResourceHelper;
import com.fennotra.news.model.VoxyString;
import com.fennotra.news.view.adapter.StringAdapter;
import com.fennotra.news.view.fragment.VoxyDialogFragment;

public class StringListFragment extends VoxyDialogFragment implements View.OnClickListener {
	private ExpandableListView list;
	private StringAdapter adapter;
	private ResourceHelper resourceHelper;
	private String wordToShow = null;
	
	public static StringListFragment newInstance(String resId) {
		StringListFragment stringListFragment = new StringListFragment();
		Bundle args = new Bundle();
		args.putString("resId", resId);
		stringListFragment.setArguments(args);
		return stringListFragment;
	}
	
	/**
	 * Reuses the one-argument factory and adds the word to the same arguments bundle, so both keys
	 * reach onCreate.
	 */
	public static StringListFragment newInstance(String wordId, String resId) {
		StringListFragment stringListFragment = StringListFragment.newInstance(resId);
		stringListFragment.getArguments().putString("wordToShow", wordId);
		return stringListFragment;
	}
	
	@Override
	public String getFragmentName() {
		return "Word list" + ((ActivityHandler) getActivity()).getGAName();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceHelper = new ResourceHelper(getArguments().getString("resId"));
		wordToShow = getArguments().getString("wordToShow", null);
		// setStyle has to run here, before the dialog is built, for the frameless VoxyDialog style
		// to take effect.
		setStyle(STYLE_NO_FRAME, R.style.VoxyDialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.stringdetails, container, false);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		list = (ExpandableListView) v.findViewById(android.R.id.list);
		adapter = new StringAdapter(getActivity(), resourceHelper);
		list.setEmptyView(v.findViewById(android.R.id.empty));
		list.setAdapter(adapter);
		v.findViewById(R.id.close).setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// An empty or absent word skips the search. Otherwise the loop stops at the first string
		// whose text matches exactly, and no match leaves the list untouched.
		if (wordToShow != null && wordToShow.length() > 0) {
			for (int i = 0; i < resourceHelper.getStrings().size(); i++) {
				if (((VoxyString) resourceHelper.getStrings().get(i)).getText().equals(wordToShow)) {
					list.expandGroup(i);
					// With the earlier groups still collapsed, flat position i+1 is the row just
					// below group i, which is its first child if it has one. The last group
					// scrolls to i itself: with 5 strings, a match at 2 scrolls to 3 and a match
					// at 4 scrolls to 4.
					if (i < resourceHelper.getStrings().size() - 1) {
						list.smoothScrollToPosition(i + 1);
					} else {
						list.smoothScrollToPosition(i);
					}
					break;
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		this.dismiss();
	}
}
