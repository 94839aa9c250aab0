/*
 * Handles screen-on broadcasts at most once per ten minutes, using a timestamp kept in
 * PreferenceStore. With the main app installed it restarts the periodic refresh; otherwise it has
 * WidgetProvider run its refresh-click handling. Screen-off is accepted and ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStateChecker;
import com.brinedor.weather.widget.util.PreferenceStore;

/**
 * 每次亮屏，启动定期刷新
 */
public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    private static final long SCREEN_ON_THROTTLE_MS = 10 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null)
            return;

        switch (intent.getAction()) {

            case Intent.ACTION_SCREEN_ON:
                handleScreenOn(context);
                break;

            case Intent.ACTION_SCREEN_OFF:
                break;
        }
    }

    private void handleScreenOn(Context context) {

        final long lastScreenOn = PreferenceStore.getLong(context, "screen_on", 0L);
        final long now = System.currentTimeMillis();

        // The stored default of 0 makes the first screen-on always pass. Example: last 1,000,000
        // and now 1,400,000 give 400,000 < 600,000, so it is skipped. A clock set backwards gives
        // a negative gap and skips until the clock catches up.
        if (now - lastScreenOn >= SCREEN_ON_THROTTLE_MS) {

            // Stored before the branch, so both paths share the same throttle.
            PreferenceStore.putLong(context, "screen_on", now);
            if (AppStateChecker.isMainAppInstalled(context)) {
                // 主app已安装，启动定期刷新
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                // 刷新widget
                WidgetProvider.sendActionBroadcast(context, "com.weather.widget.star.CLICK_REFRESH");
            }
        }
    }

}
