package com.dalmeria.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;

import com.dalmeria.inevent.content.Tag;

/**
 * A small rounded label showing a tag's name in white on the tag's colour, made to sit in a
 * RowLayout. The tag is kept as the view's tag.
 */
public class TagView extends NewTextView {

    private TagView(Context context, Tag tag) {
        super(context, 2, 12);

        float density = context.getResources().getDisplayMetrics().density;

        // The colour must be a string Color.parseColor accepts, e.g. "#3F51B5".
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(4 * density);
        background.setColor(Color.parseColor(tag.getColor()));
        setBackground(background);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding((int) (8 * density), (int) (2 * density), (int) (8 * density), (int) (2 * density));
        setTextColor(Color.WHITE);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setText(tag.getName().toUpperCase());
        setTag(tag);
    }

    public static TagView createTag(Context context, Tag tag) {
        return new TagView(context, tag);
    }

    /**
     * The label gets this fixed width in px, its text centred and cut short when too long.
     */
    public static TagView createTag(Context context, Tag tag, int width) {
        TagView tagView = new TagView(context, tag);
        tagView.getLayoutParams().width = width;
        tagView.setGravity(Gravity.CENTER);
        return tagView;
    }
}
