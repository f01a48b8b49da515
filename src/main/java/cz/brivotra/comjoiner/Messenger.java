// SKELETON: to be replaced by the Messenger work (issue 7)
package cz.brivotra.comjoiner;
import android.content.Context; import java.util.Set; import org.json.JSONException; import org.json.JSONObject;
final class Messenger {
	static final class Snapshot { boolean accountWide; Set<String> selected; }
	static Messenger current(Context context) { throw new UnsupportedOperationException(); }
	JSONObject json() throws JSONException { throw new UnsupportedOperationException(); }
	static JSONObject apps(Context context) throws JSONException { throw new UnsupportedOperationException(); }
	static void open(Context context, JSONObject account, String chat) { throw new UnsupportedOperationException(); }
}
