// SKELETON: to be replaced by the WhatsApp work (issue 6)
package cz.brivotra.comjoiner;
import android.content.Context; import android.service.notification.StatusBarNotification; import java.util.List; import org.json.JSONException; import org.json.JSONObject;
final class WhatsApp {
	static List<StatusBarNotification> notifications() { throw new UnsupportedOperationException(); }
	static JSONObject status(Context context, String chat, List<StatusBarNotification> notifications, boolean preview) throws JSONException { throw new UnsupportedOperationException(); }
	static void open(Context context, String pkg, String chat) { throw new UnsupportedOperationException(); }
}
