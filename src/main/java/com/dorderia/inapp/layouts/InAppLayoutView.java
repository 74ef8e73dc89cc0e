/*
 * Base for the six in-app layouts, which call its helpers for the parts they contain. Each helper
 * finds its views by fixed id, fills them from the message, and hides any view whose data is
 * missing, empty, or an image that is not cached. Clicks go to an InAppClickListener that gets
 * either a link or "close", together with the message and the dialog. Colours are parsed
 * leniently: a bad value leaves the layout's own colour.
 */
package com.dorderia.inapp.layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;
import com.dorderia.inapp.ui.InAppClickListener;
import com.dorderia.inapp.ui.InAppDialog;

/**
 * What the six layouts share: filling header, content, buttons and close button from the message.
 * Images come from the cache the SDK fills before a message may be shown.
 */
abstract class InAppLayoutView {

    final Context context;
    /**
     * Passed, together with the message, to every click listener created here.
     */
    final InAppDialog dialog;
    final InAppMessage message;

    InAppLayoutView(Context context, InAppDialog dialog, InAppMessage message) {
        this.context = context;
        this.dialog = dialog;
        this.message = message;
    }

    /**
     * The view passed in must contain every id the called helpers look up; only layout_background
     * may be missing.
     */
    public abstract void bind(View view);

    /** Background colour and the close button. */
    void bindFrame(View view) {
        // A missing or unparseable colour leaves the layout's own background. The frame view is
        // optional, but the close button must exist.
        Integer background = color(message.backgroundColor);
        View frame = view.findViewById(R.id.layout_background);
        if (background != null && frame != null) {
            frame.setBackgroundColor(background);
        }
        ImageButton close = view.findViewById(R.id.layout_close_button);
        // Alpha for the close icon comes from a resource integer in the 0 to 255 range.
        close.setImageAlpha(context.getResources().getInteger(R.integer.cancel_button_image_alpha));
        // "close" is the action string used by every control that only closes the message.
        close.setOnClickListener(new InAppClickListener("close", message, dialog));
    }

    /** The header image if the message has one, otherwise the header text. */
    void bindHeader(View view) {
        ImageView image = view.findViewById(R.id.layout_image);
        TextView text = view.findViewById(R.id.layout_primary_text);
        // A header whose image is not cached or will not decode falls back to its text; with no
        // text either, both views are hidden.
        Bitmap bitmap = message.header == null ? null : cachedImage(message.header.imageUrl);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.GONE);
            bindText(text, message.header);
        }
    }

    /** The content image; tapping it follows the content link when there is one. */
    void bindContentImage(View view) {
        ImageView image = view.findViewById(R.id.layout_content);
        InAppMessage.Element content = message.content;
        Bitmap bitmap = content == null ? null : cachedImage(content.imageUrl);
        // No content, no cached image, or a file that will not decode hides the image.
        if (bitmap == null) {
            image.setVisibility(View.GONE);
            return;
        }
        image.setImageBitmap(bitmap);
        // The content text, when present, doubles as the accessibility description.
        image.setContentDescription(TextUtils.isEmpty(content.text) ? context.getString(R.string.content_image) : content.text);
        // Without a link the image is not clickable.
        if (!TextUtils.isEmpty(content.url)) {
            image.setOnClickListener(new InAppClickListener(content.url, message, dialog));
        }
    }

    void bindContentText(View view) {
        // Hidden when there is no content or its text is empty.
        bindText((TextView) view.findViewById(R.id.layout_secondary_text), message.content);
    }

    /** A button without a link closes the message. */
    void bindButton(View view, int id, InAppMessage.Element button) {
        Button b = view.findViewById(id);
        // Example: text "" with a cached icon shows an icon-only button, and text "" with no icon
        // hides the button.
        Bitmap icon = button == null ? null : cachedImage(button.iconUrl);
        if (button == null || (TextUtils.isEmpty(button.text) && icon == null)) {
            b.setVisibility(View.GONE);
            return;
        }
        b.setText(button.text);
        Integer textColor = color(button.textColor);
        if (textColor != null) {
            b.setTextColor(textColor);
        }
        Integer background = color(button.backgroundColor);
        if (background != null) {
            b.setBackgroundColor(background);
        }
        if (icon != null) {
            // The icon goes on the left at its natural size.
            b.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), icon), null, null, null);
        }
        b.setOnClickListener(new InAppClickListener(TextUtils.isEmpty(button.url) ? "close" : button.url, message, dialog));
    }

    static void bindText(TextView view, InAppMessage.Element element) {
        if (element == null || TextUtils.isEmpty(element.text)) {
            view.setVisibility(View.GONE);
            return;
        }
        // Visibility is set both ways, so the view never keeps an earlier state.
        view.setVisibility(View.VISIBLE);
        view.setText(element.text);
        Integer textColor = color(element.textColor);
        if (textColor != null) {
            view.setTextColor(textColor);
        }
    }

    /**
     * Null unless the URL names a non-empty cache file; decodeFile also returns null when the file
     * is not a readable image.
     */
    Bitmap cachedImage(String url) {
        if (TextUtils.isEmpty(url) || !message.isResourceCached(url)) {
            return null;
        }
        return BitmapFactory.decodeFile(InAppMessage.cacheFile(context, url).getPath());
    }

    /**
     * Accepts what Color.parseColor accepts, such as "#FF0000" or "#80FF0000". "FF0000" without
     * the "#" throws, giving null, so the caller keeps the default colour.
     */
    static Integer color(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
