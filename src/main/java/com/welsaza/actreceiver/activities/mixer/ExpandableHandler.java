/*
 * Shows or hides one view and swaps the background icon of another view that toggles it on click.
 * The expanded flag is the only state, and each change goes through format, so visibility and icon
 * always match it.
 */
package com.welsaza.actreceiver.activities.mixer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.welsaza.actreceiver.R;

class ExpandableHandler implements View.OnClickListener {

    private Context context;
    private boolean expanded;
    private View expander;
    private View expandable;

    ExpandableHandler(Context context, View expander, View expandable, boolean expanded) {
        this.context = context;
        this.expander = expander;
        this.expandable = expandable;
        this.expanded = expanded;
        // Applies the starting state right away, so the views match the flag before any click.
        format();
    }

    @Override
    public void onClick(View v) {
        expanded = !expanded;
        format();
    }

    void setExpanded(boolean flag) {
        expanded = flag;
        format();
    }

    @SuppressWarnings("deprecation")
    private void format() {
        // GONE rather than INVISIBLE, so the collapsed view takes no layout space.
        expandable.setVisibility(expanded ? View.VISIBLE : View.GONE);
        expander.setBackgroundDrawable(getDrawable());
    }

    @SuppressWarnings("deprecation")
    private Drawable getDrawable() {
        int drawableID = expanded ? R.drawable.expander_ic_maximized : R.drawable.expander_ic_minimized;
        return context.getResources().getDrawable(drawableID);
    }

}
