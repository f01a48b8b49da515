/*
 * A started service runs a single NativeInbox read and hands its result to SelectedInbox, then
 * stops itself. request starts the service only when MessengerAccountState has a snapshot that is
 * account-wide or has a selection. onStartCommand stops right away when the inbox is inactive, the
 * messenger page is visible, or another read is busy or waiting. The reader field allows one read
 * at a time, and onDestroy cancels the read that is still running.
 */
package cz.brivotra.comjoiner;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class InboxForeground extends Service {
    private NativeInbox reader;

    static void request(Context context) {
        Messenger.Snapshot snapshot = MessengerAccountState.read(context);
        if (snapshot == null || (!snapshot.accountWide && snapshot.selected.isEmpty()))
            return;
        try {
            context.startService(new Intent(context, InboxForeground.class));
        } catch (IllegalStateException ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!SelectedInbox.active(this) || MessengerPage.visible) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A read is already running, so a repeated start is ignored and does not stop the service.
        if (reader != null)
            return START_NOT_STICKY;
        if (NativeInbox.busy() || SelectedInbox.waiting(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        reader = new NativeInbox(this);
        // The epoch is captured before the read starts; the result is applied only if it still
        // matches, so a result from an older session is discarded.
        String epoch = SelectedInbox.prefs(this).getString("nativeEpoch", "");
        reader.start((result, error) -> {
            // A null reader means onDestroy has already cancelled this read.
            if (reader == null)
                return;
            reader = null;
            if (SelectedInbox.active(this) && epoch.equals(SelectedInbox.prefs(this).getString("nativeEpoch", "")))
                SelectedInbox.apply(this, result);
            stopSelf();
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        NativeInbox current = reader;
        // Clearing the field before cancelling makes any late callback return early.
        reader = null;
        if (current != null)
            current.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
