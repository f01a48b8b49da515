/*
 * Asks InboxForeground for a fresh read when the backoff of SelectedInbox allows one.
 */
package cz.brivotra.comjoiner;

import android.content.Context;

final class MessengerRefresh {
	static void request(Context context) { if (SelectedInbox.active(context) && !SelectedInbox.waiting(context)) InboxForeground.request(context); }
}
