// SKELETON: to be replaced by the Phone work (issue 4)
package cz.brivotra.comjoiner;
import android.app.PendingIntent; import android.content.Context; import org.json.JSONException; import org.json.JSONObject;
final class PhoneApps {
	static JSONObject list(Context context, boolean sms) throws JSONException { throw new UnsupportedOperationException(); }
	static void open(Context context, JSONObject account) { throw new UnsupportedOperationException(); }
	static String smsPackage(Context context, JSONObject account) { throw new UnsupportedOperationException(); }
	static void openSmsThread(Context context, String pkg, PhoneSims.UnreadSms sms, PendingIntent reply) { throw new UnsupportedOperationException(); }
}
