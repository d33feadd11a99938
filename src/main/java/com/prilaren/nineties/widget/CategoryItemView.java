/*
 * A category tab that inflates its row layout into itself and shows a name text with an indicator
 * view under it, and reports taps to a SelectionListener. A tap highlights the text and shows the
 * indicator, then notifies the listener. setSelected switches between the highlighted style and
 * the plain style, with the indicator shown or hidden. setDisplayName sets the text and then sizes
 * the indicator to the text's width.
 */
package com.prilaren.nineties.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.musjoy.vidomix.pro.R;

public class CategoryItemView extends LinearLayout implements View.OnClickListener {

    public String categoryName;

    public View itemView;

    public TextView nameView;
    public View indicatorView;

    public SelectionListener callback;

    public void setCallback(SelectionListener callback) {
        this.callback = callback;
    }

    public CategoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // With attachToRoot true, inflate returns the root it was given, so itemView is this view
        // itself.
        itemView = LayoutInflater.from(context).inflate(R.layout.item_effect, this, true);
        nameView = itemView.findViewById(R.id.text);
        indicatorView = itemView.findViewById(R.id.view_indicator);

        // The whole row is the click target, not just the text.
        setOnClickListener(this);
    }

    /**
     * Only the highlight is changed here, not the selected state, and callback must be set before
     * the first tap or this throws.
     */
    @Override
    public void onClick(View view) {
        nameView.setTextColor(Color.parseColor("#ffdf25"));
        indicatorView.setVisibility(VISIBLE);

        callback.onSelected(this);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            nameView.setTextColor(Color.parseColor("#ffdf25"));
            indicatorView.setVisibility(VISIBLE);
        } else {
            nameView.setTextColor(Color.parseColor("#FFFFFF"));
            indicatorView.setVisibility(INVISIBLE);
        }
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * The width is read in a posted task so that it is taken after layout has measured the new
     * text. Read at once, it could give the old width, or 0 before the first layout.
     */
    public void setDisplayName(String name) {
        nameView.setText(name);
        indicatorView.post(new Runnable() {
            @Override
            public void run() {
                indicatorView.getLayoutParams().width = nameView.getWidth();
                indicatorView.requestLayout();
            }
        });
    }

    public interface SelectionListener {
        void onSelected(CategoryItemView item);
    }
}
