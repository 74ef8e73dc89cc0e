/*
 * Fills a left-pane layout with the title and photo of the resource about to load. The resource id
 * is taken from the view's context, which must implement ActivityHandler, and ResourceHelper turns
 * that id into the title and loads the image into the view.
 */
package com.fennotra.news.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotra.news.R;
import com.fennotra.news.datalayer.ResourceHelper;
import com.fennotra.news.view.fragment.activities.ActivityHandler;

/**
 * Displays the some information about the resource to be loaded
 *
 */
public class ResourceLoadingFragment extends VoxyFragment {

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		View retval = inflater.inflate(R.layout.lesson_info_leftpane, container, false);

		// The inflated view's context must be an ActivityHandler, or this cast throws; the helper
		// is built from the id that context supplies.
		ResourceHelper helper = new ResourceHelper(((ActivityHandler) retval.getContext()).getResourceId());

		// Set title
		TextView title = (TextView) retval.findViewById(R.id.goal_resource_title);
		title.setText(helper.getTitle());

		// Set image
		helper.setPhotoUrl((ImageView) retval.findViewById(R.id.goal_resource_image));

		return retval;
	}

}
