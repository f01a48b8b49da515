// SKELETON: to be replaced by the Messenger work (issue 7)
package cz.brivotra.comjoiner;
import android.content.Context; import org.json.JSONArray;
final class MessengerPage {
	static volatile boolean visible;
	static void publish(Context context, JSONArray rows, int recentUnread, int total) {}
	static void publish(Context context, JSONArray rows) {}
}
