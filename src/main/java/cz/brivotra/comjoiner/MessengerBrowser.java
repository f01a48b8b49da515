// SKELETON: to be replaced by the Messenger work (issue 7)
package cz.brivotra.comjoiner;
import android.app.Activity;
public class MessengerBrowser extends Activity {}
