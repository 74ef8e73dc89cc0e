/*
 * Renders one page of an eight-page introduction shown before login, choosing the layout from a
 * page index. The index comes from the arguments on first creation and from saved state
 * afterwards. Pages whose layout has a logo count taps on it, and the eighth tap opens a URL
 * dialog.
 */
package com.fennotra.news.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.fennotra.news.R;

/**
 * Fragment to display information on first visit, before logging or registering
 *
 */
public class PreLoginInfoFragment extends VoxyFragment {

	/**
	 * Matches the eight switch cases, 0 to 7; the caller must pass an index below this.
	 */
	public static final int		PAGE_COUNT		= 8;
	public static final String	KEY_PAGER_INDEX	= "KEY_PAGER_INDEX";
	private int					mPagerIndex		= 0;
	private int					mLogoClicks		= 0;

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		// Saved under "index", which is not KEY_PAGER_INDEX, so restore and arguments use
		// different keys.
		outState.putInt("index", mPagerIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		if ( savedInstanceState != null )
			mPagerIndex = savedInstanceState.getInt("index");
		else
			mPagerIndex = getArguments().getInt(KEY_PAGER_INDEX);

		int layout = 0;

		switch ( mPagerIndex ) {
		case 0:
			layout = R.layout.prelogin_one;
			break;
		case 1:
			layout = R.layout.prelogin_two;
			break;

		case 2:
			layout = R.layout.prelogin_three;
			break;

		case 3:
			layout = R.layout.prelogin_four;
			break;

		case 4:
			layout = R.layout.prelogin_five;
			break;

		case 5:
			layout = R.layout.prelogin_six;
			break;

		case 6:
			layout = R.layout.prelogin_seven;
			break;

		case 7:
			layout = R.layout.prelogin_eight;
			break;

		// An index outside 0 to 7 leaves layout at 0, so no page layout is chosen.
		default:
			break;
		}

		View retval = inflater.inflate(layout, container, false);

		ImageView logo = (ImageView) retval.findViewById(R.id.logo);
		// Only some page layouts contain a logo; the others get no tap handling.
		if ( logo != null ) {
			logo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// The count starts at 0, and taps one to seven raise it to 7. The eighth tap
					// finds 7 > 6, opens the dialog and resets the count to 0, so another eight
					// taps are needed.
					if ( mLogoClicks > 6 ) {
						mLogoClicks = 0;
						FragmentManager fm = getFragmentManager();
						VoxyURLDialog dialogFragment = new VoxyURLDialog();
						dialogFragment.show(fm, "url_dialog");
					} else
						mLogoClicks++;
				}
			});
		}

		return retval;
	}
}
