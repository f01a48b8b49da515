// SKELETON: to be replaced by the Phone work (issue 4)
package cz.brivotra.comjoiner;
import android.content.Context; import org.json.JSONException; import org.json.JSONObject;
final class PhoneSims {
	static final class UnreadSms { String id, thread, address, body; long time; }
	static boolean supports(String type) { throw new UnsupportedOperationException(); }
	static PhoneSims read(Context context) { throw new UnsupportedOperationException(); }
	JSONObject json() throws JSONException { throw new UnsupportedOperationException(); }
	JSONObject unreadPage(Context context, String simKey, String cursor, long generation) throws JSONException { throw new UnsupportedOperationException(); }
	UnreadSms unreadMessage(Context context, String simKey, String id) { throw new UnsupportedOperationException(); }
}
