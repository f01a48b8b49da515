// SKELETON: to be replaced by the Messenger work (issue 7)
package cz.brivotra.comjoiner;
import android.content.Context; import org.json.JSONObject;
final class NativeInbox {
	interface Done { void done(JSONObject result, Exception error); }
	NativeInbox(Context context) {}
	void start(Done done) {} void cancel() {}
	static boolean busy() { return false; }
}
