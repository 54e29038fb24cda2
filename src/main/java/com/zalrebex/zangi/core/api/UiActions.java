/*
 * Generic view commands: show, hide, open, close and dismiss, progress display, int setters for
 * size, spacing, text size, alpha and color, and a tab index. Of the methods declared here only
 * isEnabled returns a value.
 */
package com.zalrebex.zangi.core.api;

public interface UiActions extends Startable {

    void setTabIndex(int idx);

    void select();

    void setOffset(int offset);

    void setPadding(int padding);

    void setMargin(int margin);

    void setTextSize(int size);

    void setAlpha(int alpha);

    void finish();

    void setColor(int color);

    boolean isEnabled();

    void dismiss();

    void hideProgress();

    void showProgress();

    void reset();

    void setHeight(int height);

    void setWidth(int width);

    void refresh();

    void hide();

    void show();

    void close();

    void open();
}
