/*
 * Stand-in for the SlidingMenu UI library, which no package registry serves. It keeps only what
 * this app calls: a menu view and a content view in one frame, one of them shown at a time.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private View menu;
    private View content;

    public SlidingMenu(Context context) {
        super(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenu(View view) {
        if (menu != null) removeView(menu);
        menu = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        show(isMenuShowing());
    }

    public void setContent(View view) {
        if (content != null) removeView(content);
        content = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        show(isMenuShowing());
    }

    public void showMenu() {
        show(true);
    }

    public void showContent() {
        show(false);
    }

    public boolean isMenuShowing() {
        return menu != null && menu.getVisibility() == VISIBLE;
    }

    private void show(boolean showMenu) {
        if (menu != null) menu.setVisibility(showMenu ? VISIBLE : GONE);
        if (content != null) content.setVisibility(showMenu ? GONE : VISIBLE);
    }
}
