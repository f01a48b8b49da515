// SKELETON: to be replaced by the WhatsApp work (issue 6)
package cz.brivotra.comjoiner;
import android.content.Intent; import android.widget.FrameLayout;
final class WhatsAppWidgets {
	WhatsAppWidgets(Main app, FrameLayout root) {}
	void start() {} void stop() {} void cancelPending() {}
	void choose(String account) {} void result(int code, int result, Intent data) {}
	void show(String account) {} void disconnect(String account) {} void reconcile() {}
}
