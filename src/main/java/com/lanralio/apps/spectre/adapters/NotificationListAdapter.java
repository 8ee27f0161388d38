package com.lanralio.apps.spectre.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

// SKELETON
public class NotificationListAdapter extends BaseAdapter {
    public NotificationListAdapter(Context context) {}
    @Override public int getCount() { return 0; }
    @Override public Object getItem(int i) { return null; }
    @Override public long getItemId(int i) { return 0; }
    @Override public View getView(int i, View v, ViewGroup p) { return v; }
    public void unrigster() {}
}
