/*
 * Builds and shows the dialog entirely in its constructor, so creating an instance is what opens
 * it. If PlayerState.sleepSeconds is already positive, the countdown panel shows and a Handler
 * refreshes it every second; otherwise the picker panel shows. Saving writes the chosen minutes to
 * PlayerState and may start playback on the host, which must then be a PlayActivity. Turning the
 * timer off zeroes it, and every way of closing removes the pending refresh callbacks.
 */
package dalrodor.player;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import dalrodor.player.state.PlayerState;

/**
 * Sets or shows the sleep timer. PlayerState.sleepSeconds holds the remaining seconds, and 0 means
 * the timer is off.
 */
class SleepTimerDialog {
    private Handler handler;
    private TextView countdownText;
    private LinearLayout setLayout;
    private LinearLayout activeLayout;
    private Activity activity;

    /**
     * Starts at 30, is kept in step with the picker by its change listener, and is what Save
     * converts to seconds.
     */
    private int minutes = 30;

    SleepTimerDialog(Activity ctx) {
        try {
            activity = ctx;

            Dialog dialog = new Dialog(ctx, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view = View.inflate(ctx, R.layout.picker, null);
            ImageView iv_cancel = view.findViewById(R.id.iv_cancel);
            setLayout = view.findViewById(R.id.ll_set);
            activeLayout = view.findViewById(R.id.ll_on);
            countdownText = view.findViewById(R.id.tv_sleep_time);
            TextView turnoffBt = view.findViewById(R.id.tv_turn_off);
            TextView saveBt = view.findViewById(R.id.tv_save);
            NumberPicker picker = view.findViewById(R.id.np);

            // Remember the picked number of minutes.
            picker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> {
                minutes = newVal;
            });

            // Min minutes to allow to set.
            picker.setMinValue(5);
            // Max minutes to allow to set.
            picker.setMaxValue(180);
            // Set after the limits, so the default of 30 falls inside the 5 to 180 range.
            picker.setValue(minutes);

            if (PlayerState.sleepSeconds > 0) {
                setLayout.setVisibility(View.GONE);
                activeLayout.setVisibility(View.VISIBLE);

                // The first refresh runs after 10 ms, and each run schedules the next one 1000 ms
                // later until the callbacks are removed.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCountdown();
                        handler.postDelayed(this, 1000);
                    }
                }, 10);
            } else {
                setLayout.setVisibility(View.VISIBLE);
                activeLayout.setVisibility(View.GONE);
            }

            iv_cancel.setOnClickListener(v -> {
                if (handler != null) handler.removeCallbacksAndMessages(null);
                dialog.dismiss();
            });

            turnoffBt.setOnClickListener(v -> {
                // The on flag (0 or 1) is kept alongside the remaining seconds, which are zeroed
                // as well.
                PlayerState.sleepTimerOn = 0;
                PlayerState.sleepSeconds = 0;

                if (handler != null) handler.removeCallbacksAndMessages(null);
                dialog.dismiss();
            });

            saveBt.setOnClickListener(v -> {
                PlayerState.sleepTimerOn = 1;
                // For example, picking 45 minutes stores 2700 seconds.
                PlayerState.sleepSeconds = minutes * 60;

                String msg = ctx.getResources().getString(R.string.sleep_timer) +
                        ' ' + ctx.getResources().getString(R.string.symbol_arrow) +
                        ' ' + minutes +
                        ' ' + ctx.getResources().getString(R.string.min);

                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();

                // Playback is started only when the shared state is "stop", so a timer saved
                // during play leaves the stream as it is.
                if (PlayerState.playbackState.equals("stop")) {
                    ((PlayActivity) ctx).startPlayback();
                }

                if (handler != null) handler.removeCallbacksAndMessages(null);
                dialog.dismiss();
            });

            // Covers closing by back or outside touch, which skips the button handlers, so the
            // repeating refresh always stops.
            dialog.setOnDismissListener(d -> {
                if (handler != null) handler.removeCallbacksAndMessages(null);
            });

            dialog.setContentView(view);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            }

            dialog.show();
        } catch (Exception ignored) {
            if (handler != null) handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Formats PlayerState.sleepSeconds as HH:MM:SS. For 3725 seconds: 3725 / 3600 = 1 hour, giving
     * "01"; 3725 / 60 = 62 minutes, minus 60, gives "02"; 3725 - 3600 - 120 = 5 seconds, giving
     * "05"; the label is "01:02:05".
     */
    private void updateCountdown() {
        try {
            int c_hours = PlayerState.sleepSeconds / 60 / 60;
            String c_hours_str = String.valueOf(c_hours);

            if (c_hours < 10) c_hours_str = "0" + c_hours_str;

            int c_minutes = PlayerState.sleepSeconds / 60;
            c_minutes = c_minutes - (c_hours * 60);

            if (c_minutes > 60) c_minutes = c_minutes - 60;

            String c_minutes_str = String.valueOf(c_minutes);

            if (c_minutes < 10) c_minutes_str = "0" + c_minutes_str;

            int c_seconds = PlayerState.sleepSeconds - (c_hours * 60 * 60) - (c_minutes * 60);
            c_seconds = c_seconds % 60;
            c_seconds = Math.abs(c_seconds);

            String c_seconds_str = String.valueOf(c_seconds);

            if (c_seconds < 10) c_seconds_str = "0" + c_seconds_str;

            String timeLabel = c_hours_str + ':' + c_minutes_str + ':' + c_seconds_str;

            countdownText.setText(timeLabel);

            // Once the value reaches 0 while the dialog is open, the countdown panel is hidden and
            // the picker panel shows again.
            if (PlayerState.sleepSeconds == 0) {
                activeLayout.setVisibility(View.GONE);
                setLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
            if (handler != null) handler.removeCallbacksAndMessages(null);
        }
    }
}
