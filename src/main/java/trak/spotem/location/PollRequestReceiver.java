/*
 * Reacts to the "checkrequesttoserver" broadcast by taking WakefulIntentService's static lock,
 * then starting TaskPollService with the broadcast's extras copied across; other actions are
 * ignored.
 */
package trak.spotem.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PollRequestReceiver extends BroadcastReceiver {
    private static final String TAG = "PollRequestReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("trak.spotem.location.checkrequesttoserver"))
        {
            WakefulIntentService.acquireStaticLock(context);

            Intent i = new Intent(context, TaskPollService.class);
            i.putExtras(intent);

            context.startService(i);
        }
    }
}
