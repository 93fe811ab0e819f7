/*
 * Menu row showing a title plus either an image icon or a text icon, taken from an inflated
 * layout. The constructor reads the XML attributes into fields; the setters change those fields
 * and call requestLayout, and onMeasure copies the current fields onto the inflated views and
 * re-attaches them. -1 marks an icon field as unset.
 */
package com.dalmeria.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ventbundle.ventbundle.R;

public class MenuItemView extends FrameLayout {

    private String text;
    private int textColor;
    private boolean hasTextColor;

    private int iconImage;
    private int iconString;
    private int iconColor;
    private boolean hasIconColor;

    /**
     * Inflated once and reused; onMeasure detaches and re-adds it, so it is always the only child.
     */
    private ViewGroup container;

    public MenuItemView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public MenuItemView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        // With no root, the layout_ attributes of the layout's root are not applied and the
        // container is not attached yet; onMeasure adds it.
        container = (ViewGroup)(LayoutInflater.from(context).inflate(R.layout.adapter_menu, null, false));

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attributeSet,
                com.dalmeria.inevent.R.styleable.MenuItemView,
                0, 0);

        try {
            text = a.getString(3);
            // getResourceId returns the given -1 when an attribute is missing, which the unset
            // checks rely on.
            textColor = a.getResourceId(4, -1);

            iconImage = a.getResourceId(1, -1);
            iconString = a.getResourceId(2, -1);
            iconColor = a.getResourceId(0, -1);

            // From here on, textColor and iconColor hold color values, not resource IDs. Whether
            // each is set is tracked separately, since opaque white equals -1.
            hasTextColor = textColor != -1;
            if (hasTextColor) {
                textColor = context.getResources().getColor(textColor);
            }

            hasIconColor = iconColor != -1;
            if (hasIconColor) {
                iconColor = ContextCompat.getColor(context, iconColor);
            }

        } finally {
            a.recycle();
        }

        setBackgroundResource(R.drawable.button_transparent_extra_light);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.removeAllViews();

        TextView titleTextView = (TextView)container.findViewById(R.id.title);
        ImageView iconImageView = (ImageView)container.findViewById(R.id.icon);
        TextView iconStringView = (TextView)container.findViewById(R.id.iconString);

        titleTextView.setText(text);

        // No else branch: without a text colour the title keeps whatever colour it already has.
        if (hasTextColor) {
            titleTextView.setTextColor(textColor);
        }

        if(iconImage != -1) {
            iconImageView.setImageResource(iconImage);
            iconImageView.setVisibility(VISIBLE);
            iconStringView.setVisibility(GONE);

            if (hasIconColor) {
                ImageViewCompat.setImageTintList(iconImageView, ColorStateList.valueOf(iconColor));
            } else {
                // Clears a tint left from an earlier measure when no icon colour is set.
                ImageViewCompat.setImageTintList(iconImageView, null);
            }
        }

        // Runs after the image branch, so if the XML sets both icons the text icon is shown and
        // the image hidden.
        if(iconString != -1) {
            iconStringView.setText(iconString);
            iconStringView.setVisibility(VISIBLE);
            iconImageView.setVisibility(GONE);

            if (hasIconColor) {
                iconStringView.setTextColor(iconColor);
            }
        }

        addView(container);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Clearing iconString keeps only one icon active; the colour is left as it was.
     */
    public void setIconImage(int iconImage) {
        this.iconImage = iconImage;
        this.iconString = -1;

        this.requestLayout();
    }

    public void setIconString(int iconString) {
        this.iconString = iconString;
        this.iconImage = -1;

        this.requestLayout();
    }

    public void setIconString(int iconString, int color) {
        this.iconString = iconString;
        this.iconImage = -1;
        // color is a resource ID, resolved to a colour value here.
        this.iconColor = getResources().getColor(color);
        this.hasIconColor = true;

        this.requestLayout();
    }

    public void resetIconStringColor() {
        // Sets the default colour rather than clearing hasIconColor, so a colour is still applied
        // afterwards.
        this.iconColor = getResources().getColor(R.color.iconDefault);
        this.hasIconColor = true;
        this.requestLayout();
    }

    public void setText(String text) {
        this.text = text;

        this.requestLayout();
    }
}
