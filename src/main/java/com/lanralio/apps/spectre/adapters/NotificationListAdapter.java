package com.lanralio.apps.spectre.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

/**
 * One row per app that NotificationMonitorService watches, with a switch kept in the "SPECTRE"
 * preferences under the app's notification_* string, the key the service reads.
 */
public class NotificationListAdapter extends BaseAdapter {

    private static final int[] APPS = {R.string.notification_line, R.string.notification_gmail,
            R.string.notification_wechat, R.string.notification_skype,
            R.string.notification_facebook, R.string.notification_whatsapp};

    private Context context;
    private SharedPreferences settings;

    public NotificationListAdapter(Context context) {
        this.context = context;
        this.settings = context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return APPS.length;
    }

    @Override
    public Object getItem(int position) {
        return context.getString(APPS[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cell_notification, parent, false);
        }
        final String key = context.getString(APPS[position]);
        ((TextView) convertView.findViewById(R.id.textViewAppName)).setText(key);
        Switch switchNotification = (Switch) convertView.findViewById(R.id.switchNotification);
        // A recycled row still has the listener of its former app: drop it before showing this
        // app's setting.
        switchNotification.setOnCheckedChangeListener(null);
        switchNotification.setChecked(settings.getBoolean(key, false));
        switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.edit().putBoolean(key, isChecked).commit();
            }
        });
        return convertView;
    }

    public void unregister() {
        // Nothing to undo: the adapter registers no listener, each switch writes its own key.
    }
}
