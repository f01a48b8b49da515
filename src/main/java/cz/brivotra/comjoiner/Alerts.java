// SKELETON: to be replaced by the Phone work (issue 4)
package cz.brivotra.comjoiner;
import android.app.PendingIntent; import android.content.Context; import android.service.notification.NotificationListenerService;
import java.util.concurrent.ExecutorService; import java.util.concurrent.Executors; import org.json.JSONObject;
public class Alerts extends NotificationListenerService {
	static final ExecutorService worker = Executors.newSingleThreadExecutor();
	static volatile Alerts active;
	static JSONObject snapshot(Context context) { throw new UnsupportedOperationException(); }
	static void refreshBadge(Context context) { throw new UnsupportedOperationException(); }
	static PendingIntent smsNotification(String pkg, PhoneSims.UnreadSms sms) { throw new UnsupportedOperationException(); }
}
