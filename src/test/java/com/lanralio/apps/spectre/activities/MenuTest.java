package com.lanralio.apps.spectre.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import android.widget.TimePicker;

import com.lanralio.apps.spectre.AppTestBase;
import com.lanralio.apps.spectre.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 6, 13 and 14: the side menu and the screens it opens. */
public class MenuTest extends AppTestBase {

    public static class AlarmEvents {
        int count;

        @Subscribe
        public void onEvent(AlarmActivity.AlarmEvent event) {
            count++;
        }
    }

    @Test
    public void alarmSavesDaysTimeRepeatAndKeepsPrevious() {
        prefs().edit().putBoolean("isMon", true).putInt("hour", 7).putInt("min", 30)
                .putBoolean("alarm", true).commit();
        AlarmEvents events = new AlarmEvents();
        EventBus.getDefault().register(events);

        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        alarm.findViewById(R.id.buttonM).performClick();
        alarm.findViewById(R.id.buttonTue).performClick();
        alarm.findViewById(R.id.buttonSat).performClick();
        TimePicker picker = alarm.findViewById(R.id.timePicker);
        picker.setHour(21);
        picker.setMinute(5);
        ((Switch) alarm.findViewById(R.id.switch1)).setChecked(true);
        alarm.findViewById(R.id.buttonSet).performClick();

        assertEquals("false true false false false true false 21:5 true true",
                String.format("%b %b %b %b %b %b %b %d:%d %b %b", prefs().getBoolean("isMon", true),
                        prefs().getBoolean("isTue", false), prefs().getBoolean("isWed", true),
                        prefs().getBoolean("isThu", true), prefs().getBoolean("isFri", true),
                        prefs().getBoolean("isSat", false), prefs().getBoolean("isSun", true),
                        prefs().getInt("hour", 0), prefs().getInt("min", 0),
                        prefs().getBoolean("isRepeat", false), prefs().getBoolean("alarm", false)));
        assertEquals("true false 7:30 false true",
                String.format("%b %b %d:%d %b %b", prefs().getBoolean("isMon_b", false),
                        prefs().getBoolean("isTue_b", true), prefs().getInt("hour_b", 0),
                        prefs().getInt("min_b", 0), prefs().getBoolean("isRepeat_b", true),
                        prefs().getBoolean("alarm_b", false)));
        assertEquals(1, events.count);
        assertTrue(alarm.isFinishing());
    }
}
