/*
 * Shows each ImageTag as a button whose text is the tag's string and whose background and
 * right-hand icon depend on the tag's state, so a list of choices can show neutral, wrong and
 * right answers. Rows are recycled through a holder kept as the view's tag.
 */
package com.fennotra.news.view.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.fennotra.news.R;

import java.util.List;

public class ImageTaggerAdapter extends ArrayAdapter<ImageTag> {
	public static class ViewHolder {
		public Button keyword;
	}

	/**
	 * Item count fixed at construction from the given list's size; the constructor without a list
	 * leaves it 0, and items added later through the base adapter are not counted.
	 */
	private int count;

	public ImageTaggerAdapter(Context context, int resourceId) {
		super(context, resourceId);
	}

	public ImageTaggerAdapter(Context context, int resourceId,
			List<ImageTag> objects) {
		super(context, resourceId, objects);
		count = objects.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageTag tag = getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.image_tagger_chooser_row, null);
			holder = new ViewHolder();
			holder.keyword = (Button) convertView.findViewById(R.id.keyword);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.keyword.setText(tag.string.getText());
		Drawable drawable;
		// State 0 uses the neutral background and clears any icon, so a recycled row that showed a
		// result loses it.
		if (tag.state == 0) {
			holder.keyword.setBackgroundResource(R.drawable.btn_activity);
			holder.keyword.setTextColor(getContext().getResources().getColor(R.color.font_content_color_light));
			holder.keyword.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		else if (tag.state == 1) {
			holder.keyword.setBackgroundResource(R.drawable.btn_incorrect);
			holder.keyword.setTextColor(getContext().getResources().getColor(R.color.font_content_color_light));
			drawable = getContext().getResources().getDrawable(R.drawable.ic_incorrect);
			// The icon is darkened by multiplying it with the alpha_50 color before it is placed
			// to the right of the text.
			drawable.setColorFilter(convertView.getResources().getColor(R.color.alpha_50), PorterDuff.Mode.MULTIPLY);
			holder.keyword.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		}
		else {
			holder.keyword.setBackgroundResource(R.drawable.btn_correct);
			holder.keyword.setTextColor(getContext().getResources().getColor(R.color.font_content_color_light));
			drawable = getContext().getResources().getDrawable(R.drawable.ic_correct);
			drawable.setColorFilter(convertView.getResources().getColor(R.color.alpha_50), PorterDuff.Mode.MULTIPLY);
			holder.keyword.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
		}

		return convertView;
	}
}
