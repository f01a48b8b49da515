// SKELETON: to be replaced by the Messenger work (issue 7)
package cz.brivotra.comjoiner;
import android.content.Context;
final class MessengerRefresh { static void request(Context context) {} }
