/*
 * Hosts the app's whole interface in one WebView whose files are served from bundled assets under
 * a fixed origin, and gives that page device features through a JavaScript bridge object named
 * Device. Page calls arrive on Bridge, which either returns JSON strings at once or dispatches an
 * action onto the UI thread; data flowing back goes through emit, which calls window.receive in
 * the page once it has finished loading. Slow work such as source sync, file import, backup and
 * photo scaling runs on one background executor, while a main-thread handler debounces contact
 * changes and drives periodic ticks. Permission requests and document pickers share the pending
 * and contextId fields, which carry the requested kind across the round trip to the system and are
 * kept in the saved instance state.
 */
package cz.brivotra.comjoiner;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request codes: 61 is the permission request; 72 file import, 74 backup export, 75 restore, 76
 * vCard export and 81 the return from install settings, while 910 and 911 are handed to waWidgets.
 */
public class Main extends Activity {
    /**
     * Only intercepted URLs starting with this prefix get content, and onPageFinished marks the
     * page ready only for the index page under it.
     */
    static final String ORIGIN = "https://app.comjoiner.invalid/";

    /**
     * backupPass and exportVcf hold the password or vCard text between starting a document picker
     * and its result; onActivityResult clears them on every path, zero-filling the password when
     * the picker is cancelled.
     */
    Store store; WebView view; char[] backupPass; String exportVcf; Updates updates;
    /**
     * One thread, so background jobs run one at a time in submission order and a sync never
     * overlaps an import or backup started from here.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Also passed to the ContentObserver so onChange runs on the main thread; onDestroy drops
     * everything queued on it.
     */
    final Handler timer = new Handler(Looper.getMainLooper());
    WhatsAppWidgets waWidgets;
    /**
     * Empty when no permission request or picker is outstanding; contextId is the account passed
     * alongside it.
     */
    String pending = "";
    String contextId = "";
    /**
     * syncing is only set and cleared on the UI thread to stop overlapping syncs; ready turns true
     * once the index page loads and gates emit; observing records whether the contacts observer is
     * registered.
     */
    boolean syncing, ready, observing;
    final Runnable syncTask = () -> sync(false);
    /**
     * Each change cancels the queued sync and requeues it 1200 ms later, so a burst of contact
     * edits yields one sync 1200 ms after the last change.
     */
    final ContentObserver observer = new ContentObserver(timer) { @Override public void onChange(boolean self){ timer.removeCallbacks(syncTask); timer.postDelayed(syncTask,1200); } };
    /**
     * Created anew in each onStart and stopped in onStop.
     */
    private FileObserver messengerFiles;
    private final BroadcastReceiver messengerRefresh = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i){ emit("messengerChanged", new JSONObject()); } };
    /**
     * Kept as a single instance so removeCallbacks can collapse a burst of file events into one
     * emit.
     */
    private final Runnable messengerFileChanged = () -> emit("messengerChanged", new JSONObject());
    // While visible, request the inbox foreground check every 15 seconds.
    private final Runnable inboxTick = new Runnable(){ @Override public void run(){ InboxForeground.request(Main.this); timer.postDelayed(this, 15000); } };
    /**
     * Saved pending and ctx are restored only on recreation, and waWidgets.cancelPending runs only
     * on a fresh start. The insets listener pads the root so the page stays clear of system bars.
     * File access, content access and network loads are turned off, so the page can only get what
     * shouldInterceptRequest serves.
     */
    @Override public void onCreate(Bundle state){super.onCreate(state);store=Store.get(this); updates=new Updates(this); if(state!=null){pending=state.getString("pending",""); contextId=state.getString("ctx","");} view=new WebView(this); view.setBackgroundColor(0xfff8faf6); FrameLayout root=new FrameLayout(this); root.addView(view); waWidgets=new WhatsAppWidgets(this,root); if(state==null) waWidgets.cancelPending(); root.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i.consumeSystemWindowInsets();}); WebSettings ws=view.getSettings();ws.setJavaScriptEnabled(true);ws.setAllowFileAccess(false);ws.setAllowContentAccess(false);ws.setBlockNetworkLoads(true);
        // Three URL shapes are served: six named assets, typed by extension; an installed app's
        // icon drawn to a 96x96 PNG, where substring(11) skips "phone-icon/" and the last four
        // chars drop ".png"; and a UUID-shaped photo from the files dir, matching names photo()
        // writes. Any other URL or failure gets an empty body. Loading the index sets ready before
        // restoring updates, syncing and delivering a share. All navigation is refused.
        view.setWebViewClient(new WebViewClient(){@Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){String u=r.getUrl().toString();try{if(u.startsWith(ORIGIN)){String name=u.substring(ORIGIN.length());if(name.matches("(index[.]html|app[.]css|app[.]js|whatsapp[.]js|phone[.]js|core[.]js)")){String mime=name.endsWith("html")?"text/html":name.endsWith("js")?"application/javascript":"text/css";return new WebResourceResponse(mime,"UTF-8",getAssets().open(name));}if(name.matches("phone-icon/[A-Za-z0-9_.]+[.]png")){String pkg=name.substring(11,name.length()-4);Drawable d=getPackageManager().getApplicationIcon(pkg);Bitmap b=Bitmap.createBitmap(96,96,Bitmap.Config.ARGB_8888);d.setBounds(0,0,96,96);d.draw(new Canvas(b));ByteArrayOutputStream out=new ByteArrayOutputStream();b.compress(Bitmap.CompressFormat.PNG,100,out);b.recycle();return new WebResourceResponse("image/png",null,new ByteArrayInputStream(out.toByteArray()));}if(name.matches("photo/[a-f0-9-]{36}[.]jpg"))return new WebResourceResponse("image/jpeg",null,new FileInputStream(new File(getFilesDir(),name)));}}catch(Exception ignored){}return new WebResourceResponse("text/plain","utf-8",new ByteArrayInputStream(new byte[0]));}@Override public void onPageFinished(WebView v,String u){if(u.equals(ORIGIN+"index.html")){ready=true;updates.restore();updates.check(false);sync(false);incomingShare();}}@Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return true;}});view.setWebChromeClient(new WebChromeClient());view.addJavascriptInterface(new Bridge(),"Device");setContentView(root);Background.schedule(this);view.loadUrl(ORIGIN+"index.html");}

    /**
     * The intent is replaced before the text is checked, so the same share is never delivered
     * twice; text that is missing, empty or over 400000 chars is dropped.
     */
    void incomingShare(){Intent i=getIntent();if(i==null||!Intent.ACTION_SEND.equals(i.getAction())||!"text/plain".equals(i.getType()))return;CharSequence c=i.getCharSequenceExtra(Intent.EXTRA_TEXT);setIntent(new Intent(this,Main.class));if(c==null||c.length()==0||c.length()>400000)return;try{emit("share",new JSONObject().put("text",c.toString()));}catch(Exception ignore){}}
    /**
     * Before the page is ready the share stays in the intent until onPageFinished picks it up.
     */
    @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);if(ready)incomingShare();}
    /**
     * Lets a permission dialog or picker that outlasts recreation of the activity still know which
     * kind and account it was for.
     */
    @Override protected void onSaveInstanceState(Bundle state){super.onSaveInstanceState(state);state.putString("pending",pending);state.putString("ctx",contextId);}

    /**
     * Only the messenger state file counts; being written, moved in or deleted all trigger a
     * refresh. Events come on the observer's own thread, so they are posted to the main handler,
     * replacing any one still queued. The broadcast receiver is not exported on API 33 and up.
     */
    @Override protected void onStart(){super.onStart(); waWidgets.start(); messengerFiles=new FileObserver(getFilesDir().getAbsolutePath(),FileObserver.CLOSE_WRITE|FileObserver.MOVED_TO|FileObserver.DELETE){@Override public void onEvent(int e,String p){if(MessengerAccountState.FILE.equals(p)){timer.removeCallbacks(messengerFileChanged);timer.post(messengerFileChanged);}}};messengerFiles.startWatching(); IntentFilter f=new IntentFilter("cz.brivotra.comjoiner.MESSENGER_CHANGED"); if(Build.VERSION.SDK_INT>=33)registerReceiver(messengerRefresh,f,RECEIVER_NOT_EXPORTED); else registerReceiver(messengerRefresh,f);}
    @Override protected void onStop(){waWidgets.stop(); messengerFiles.stopWatching(); timer.removeCallbacks(messengerFileChanged); unregisterReceiver(messengerRefresh); super.onStop();}
    /**
     * The inbox tick first fires 15 s after resume and then reschedules itself. Sync, update check
     * and the resume event need the page loaded; observe retries contact observation in case
     * permission was granted meanwhile.
     */
    @Override protected void onResume(){super.onResume();timer.postDelayed(inboxTick,15000);MessengerRefresh.request(this);if(ready){sync(false);updates.check(false);emit("resume",new JSONObject());}observe();}
    /**
     * Contact changes while paused are not watched; onResume registers the observer again.
     */
    @Override protected void onPause(){timer.removeCallbacks(inboxTick);super.onPause();if(observing){getContentResolver().unregisterContentObserver(observer);observing=false;}}
    /**
     * Null token removes every queued Runnable, including the debounced sync and inbox tick;
     * shutdown lets queued jobs finish but takes no new ones.
     */
    @Override protected void onDestroy(){timer.removeCallbacksAndMessages(null);io.shutdown();super.onDestroy();}
    /**
     * evaluateJavascript returns the result as JSON text, so only the literal true means the page
     * handled Back; any other result, also when goBack is absent, falls through to the default.
     */
    @Override public void onBackPressed(){view.evaluateJavascript("window.goBack && goBack()",v->{if(!"true".equals(v))super.onBackPressed();});}
    /**
     * Without READ_CONTACTS this does nothing and is tried again on the next resume or after
     * enableTask.
     */
    void observe(){if(observing||!granted(Manifest.permission.READ_CONTACTS))return;try{getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,true,observer);observing=true;}catch(Exception ignored){}}
    /**
     * data is inserted into the script as raw text, so it must be a JSON object or array; fn is
     * quoted. Posted to the UI thread because callers include the io thread; events before ready
     * or after destroy are dropped.
     */
    void emit(String fn, Object data){runOnUiThread(()->{if(!isDestroyed()&&ready)view.evaluateJavascript("window.receive("+JSONObject.quote(fn)+","+data.toString()+")",null);});}
    /**
     * Posts to the UI thread, so background jobs can call it.
     */
    void message(String text){runOnUiThread(()->Toast.makeText(this,text,Toast.LENGTH_LONG).show());}
    /**
     * Counts bytes as read and throws once the total passes max, before writing that chunk, so out
     * never holds more than max; with max 12 MB, a file one byte over fails on its last chunk.
     */
    static void copy(InputStream in,java.io.OutputStream out,int max)throws java.io.IOException{byte[] b=new byte[16384];int n=0,r;while((r=in.read(b))!=-1){n+=r;if(n>max)throw new java.io.IOException("size");out.write(b,0,r);}}
    boolean granted(String p){return checkSelfPermission(p)==PackageManager.PERMISSION_GRANTED;}

    /**
     * Skips when the page isn't ready or a sync is running. Each source runs only if its
     * preference and permission are both on; sms and phone history use the stored account and a
     * region defaulting to CZ. Any exception stops the remaining steps with one toast; the
     * explicit toast shows only on success. syncing is cleared back on the UI thread.
     */
    void sync(boolean explicit){if(!ready||syncing)return;syncing=true;io.execute(()->{try{if(getPreferences(MODE_PRIVATE).getBoolean("contacts",false)&&granted(Manifest.permission.READ_CONTACTS))emit("contacts",PhoneSources.contacts(this));for(String kind:new String[]{"sms","phone"})if(getPreferences(MODE_PRIVATE).getBoolean(kind,false)&&granted(kind.equals("sms")?Manifest.permission.READ_SMS:Manifest.permission.READ_CALL_LOG))PhoneSources.history(this,kind,getPreferences(MODE_PRIVATE).getString(kind+"Account",""),getPreferences(MODE_PRIVATE).getString("region","CZ"));emit("counts",Alerts.snapshot(this));Alerts.refreshBadge(this);if(explicit)message("Dostupné zdroje aktualizovány.");}catch(Exception e){message("Jeden ze zdrojů není dostupný. Zkontroluj jeho oprávnění.");}finally{runOnUiThread(()->syncing=false);}});}

    /**
     * badge below API 33 only shows a toast, since no runtime permission exists there. For the
     * count, sims and badge kinds, a stored denial plus no rationale from the system opens the
     * app's settings page instead of asking again, and clears pending.
     */
    void request(String kind, String account){pending=kind;contextId=account;String permission;switch(kind){case"contacts":permission=Manifest.permission.READ_CONTACTS;break;case"sms":permission=Manifest.permission.READ_SMS;break;case"phone":permission=Manifest.permission.READ_CALL_LOG;break;case"smsCount":permission=Manifest.permission.READ_SMS;break;case"callCount":permission=Manifest.permission.READ_CALL_LOG;break;case"sims":permission=Manifest.permission.READ_PHONE_STATE;break;case"badge":if(Build.VERSION.SDK_INT<33){message("Počítadlo řídí systémový launcher.");return;}permission=Manifest.permission.POST_NOTIFICATIONS;break;case"gmail":permission="com.google.android.gm.permission.READ_CONTENT_PROVIDER";break;default:return;}if(granted(permission))enableTask();else if((kind.equals("callCount")||kind.equals("smsCount")||kind.equals("sims")||kind.equals("badge"))&&getPreferences(MODE_PRIVATE).getBoolean(kind+"Denied",false)&&!shouldShowRequestPermissionRationale(permission)){pending="";startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())));}else requestPermissions(new String[]{permission},61);}

    /**
     * Source kinds are stored as an enabled flag plus account; smsCount, callCount and sims only
     * clear their denial. Granting phone also clears callCountDenied because both use
     * READ_CALL_LOG. Then the observer, background schedule and an explicit sync follow.
     */
    void enableTask(){if(!pending.equals("smsCount")&&!pending.equals("callCount")&&!pending.equals("sims"))getPreferences(MODE_PRIVATE).edit().putBoolean(pending,true).putString(pending+"Account",contextId).apply();getPreferences(MODE_PRIVATE).edit().remove(pending+"Denied").apply();if(pending.equals("callCount")||pending.equals("phone"))getPreferences(MODE_PRIVATE).edit().remove("callCountDenied").apply();pending="";observe();Background.schedule(this);sync(true);emit("resume",new JSONObject());}
    /**
     * Only the first grant is read since a single permission is asked. An empty grants array
     * records no denial. The denial key is written before pending is cleared, as it is built from
     * pending.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] grants){super.onRequestPermissionsResult(code,permissions,grants);if(code!=61)return;if(grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED)enableTask();else{if(grants.length>0)getPreferences(MODE_PRIVATE).edit().putBoolean(pending+"Denied",true).apply();emit("resume",new JSONObject());pending="";message("Přístup nebyl udělen. Ostatní části jsou dál dostupné.");}}

    /**
     * Photo picks allow several images; other kinds accept any type. onActivityResult reads
     * pending and contextId back under code 72.
     */
    void pick(String kind, String account){pending=kind;contextId=account;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(kind.equals("photo")?"image/*":"*/*");if(kind.equals("photo"))i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);try{startActivityForResult(i,72);}catch(Exception e){message("Výběr souboru není dostupný.");}}

    /**
     * First pass reads only the size; the sample size then doubles while the longest side divided
     * by it exceeds 1920. For 4000x3000: 4000, 2000, 1000, so scale 4 gives about 1000x750. Stored
     * as JPEG quality 84 under a random UUID name and only the file name is returned; the bitmap
     * is recycled even if compress fails.
     */
    String photo(Uri uri)throws Exception{BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;try(InputStream s=getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(s,null,o);}if(o.outWidth<=0||o.outHeight<=0)throw new java.io.IOException();int scale=1;while(Math.max(o.outWidth,o.outHeight)/scale>1920)scale*=2;o.inJustDecodeBounds=false;o.inSampleSize=scale;Bitmap b;try(InputStream s=getContentResolver().openInputStream(uri)){b=BitmapFactory.decodeStream(s,null,o);}if(b==null)throw new java.io.IOException();File dir=new File(getFilesDir(),"photo");dir.mkdirs();String id=UUID.randomUUID()+".jpg";try(java.io.OutputStream out=new FileOutputStream(new File(dir,id))){if(!b.compress(Bitmap.CompressFormat.JPEG,84,out))throw new java.io.IOException();}finally{b.recycle();}return id;}
    /**
     * Code 81: a waiting update is handed off only if installs are now allowed. For 74 to 76 the
     * fields are taken and cleared before the job; they are not saved in the instance state, so
     * after recreation they are null and the user is asked to start again. For 72 kind and account
     * are captured and pending cleared first. Several photos come as ClipData, one as getData; one
     * failing photo aborts the batch. Text is capped at 12 MB.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code==910||code==911){waWidgets.result(code,result,data);return;}if(code==81){if(updates.waiting){updates.waiting=false;if(getPackageManager().canRequestPackageInstalls())updates.handoff();}return;}if(code==74||code==75||code==76){if(result!=RESULT_OK||data==null){if(backupPass!=null)Arrays.fill(backupPass,'\0');backupPass=null;exportVcf=null;return;}char[] pass=backupPass;backupPass=null;String vcf=exportVcf;exportVcf=null;if(code!=76&&pass==null||code==76&&vcf==null){message("Po návratu do aplikace spusť výběr znovu.");return;}Uri uri=data.getData();io.execute(()->{try{if(code==74)Backup.exportFile(this,uri,pass);else if(code==75){Backup.restore(this,uri,pass);emit("restored",new JSONObject());}else try(java.io.OutputStream out=getContentResolver().openOutputStream(uri,"wt")){out.write(vcf.getBytes("UTF-8"));}message(code==75?"Záloha obnovena.":"Soubor byl uložen.");}catch(Exception e){message("Operace selhala. Zkontroluj soubor, heslo a volné místo.");}});return;}if(code!=72||result!=RESULT_OK||data==null)return;String kind=pending;String account=contextId;pending="";io.execute(()->{try{JSONObject file=new JSONObject().put("kind",kind).put("context",account);if(kind.equals("photo")){JSONArray photos=new JSONArray();ClipData clip=data.getClipData();if(clip==null)photos.put(photo(data.getData()));else{for(int i=0;i<clip.getItemCount();i++)photos.put(photo(clip.getItemAt(i).getUri()));}file.put("photos",photos);}else try(InputStream in=getContentResolver().openInputStream(data.getData());ByteArrayOutputStream out=new ByteArrayOutputStream()){copy(in,out,12*1024*1024);file.put("text",out.toString("UTF-8"));}emit("file",file);}catch(Exception e){message("Soubor nelze načíst. Textový import podporuje soubory do 12 MB.");}});}

    /**
     * With a value the type picks the intent: dial, smsto, mailto, a web link from the digits for
     * whatsapp, or the value itself for messenger and web if it is https. Without one, phone with
     * no package opens an empty dialer and sms with no package uses the default SMS app. {id} in
     * the URL becomes the encoded value; web links need https, a host and no user info. pkg either
     * pins the intent or alone yields a launch intent.
     */
    void launch(JSONObject request){try{String pkg=request.optString("pkg"),type=request.getString("type"),value=request.optString("value").trim(),web=request.optString("url").trim();Intent i=null;if(!value.isEmpty()){switch(type){case"phone":i=new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel",value,null));break;case"sms":i=new Intent(Intent.ACTION_SENDTO,Uri.fromParts("smsto",value,null));break;case"mail":i=new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto",value,null));break;case"whatsapp":String digits=value.replaceAll("[^0-9]","");if(digits.isEmpty())throw new IllegalArgumentException();web="https://wa.me/"+digits;break;case"messenger":case"web":if(value.startsWith("https://"))web=value;break;default:break;}}else if(type.equals("phone")&&pkg.isEmpty())i=new Intent(Intent.ACTION_DIAL);else if(type.equals("sms")&&pkg.isEmpty())pkg=Telephony.Sms.getDefaultSmsPackage(this);if(web.contains("{id}"))web=web.replace("{id}",Uri.encode(value));if(i==null&&!web.isEmpty()){Uri uri=Uri.parse(web);if(!"https".equals(uri.getScheme())||uri.getHost()==null||uri.getUserInfo()!=null)throw new IllegalArgumentException();i=new Intent(Intent.ACTION_VIEW,uri);}if(i!=null&&pkg!=null&&!pkg.isEmpty())i.setPackage(pkg);if(i==null&&pkg!=null&&!pkg.isEmpty())i=getPackageManager().getLaunchIntentForPackage(pkg);if(i==null)throw new ActivityNotFoundException();startActivity(i);}catch(Exception e){message("Cíl nelze otevřít. Uprav aplikaci nebo web v nastavení bubliny.");}}

    /**
     * Page calls arrive here on a WebView background thread; most methods catch failures and
     * return fallback JSON so the page can still parse a reply.
     */
    class Bridge{
        /**
         * n of -1 in the fallback marks the preview as unavailable.
         */
        @JavascriptInterface public String waPreview(String chat){try{return WhatsApp.status(Main.this,chat,WhatsApp.notifications(),true).toString();}catch(Exception ignored){return"{\"source\":\"unavailable\",\"n\":-1,\"rows\":[]}";}}
        @JavascriptInterface public String messengerPreview(){try{return Messenger.current(Main.this).json().toString();}catch(JSONException ignored){return"{\"available\":false,\"rows\":[]}";}}
        @JavascriptInterface public String messengerApps(){try{return Messenger.apps(Main.this).toString();}catch(Exception ignored){return"{\"apps\":[]}";}}
        @JavascriptInterface public String sims(){try{return PhoneSims.read(Main.this).json().toString();}catch(Exception e){return"{\"state\":\"unavailable\",\"choices\":[]}";}}
        /**
         * A non-numeric generation throws NumberFormatException, a RuntimeException, so it also
         * yields "null".
         */
        @JavascriptInterface public String unreadSmsPage(String simKey,String cursor,String generation){try{JSONObject p=PhoneSims.read(Main.this).unreadPage(Main.this,simKey,cursor,Long.parseLong(generation));return p==null?"null":p.toString();}catch(RuntimeException|JSONException ignored){return"null";}}
        @JavascriptInterface public String channelApps(String type){try{return PhoneApps.list(Main.this,"sms".equals(type)).toString();}catch(Exception ignored){return"{\"apps\":[]}";}}
        @JavascriptInterface public String defaultPackages(){JSONObject o=new JSONObject();try{o.put("sms",Telephony.Sms.getDefaultSmsPackage(Main.this)).put("phone",getSystemService(TelecomManager.class).getDefaultDialerPackage());}catch(Exception ignored){}return o.toString();}
        /**
         * Unlike the other getters this one throws on an unknown kind or failure, so the page sees
         * an error rather than empty data.
         */
        @JavascriptInterface public String load(String kind){try{if(!Store.kind(kind))throw new Exception();return store.docs(kind).toString();}catch(Exception e){throw new IllegalStateException();}}
        @JavascriptInterface public boolean save(String json){try{store.apply(new JSONArray(json));return true;}catch(Exception e){return false;}}
        @JavascriptInterface public String events(String body){try{return store.search(new JSONObject(body)).toString();}catch(Exception e){message("Archiv nelze načíst.");return"[]";}}
        /**
         * All events go in one transaction; a missing id, stamp, kind or title rolls back the
         * whole batch and returns false.
         */
        @JavascriptInterface public boolean addEvents(String body){SQLiteDatabase d=store.getWritableDatabase();d.beginTransaction();try{JSONArray a=new JSONArray(body);for(int i=0;i<a.length();i++){JSONObject item=a.getJSONObject(i);store.event(item.getString("id"),item.getLong("stamp"),item.getString("kind"),item.optString("account"),item.optString("endpoint"),item.getString("title"),item.optString("body"),item.optString("quality"));store.participants(item.getString("id"),item.optJSONArray("participants"));}d.setTransactionSuccessful();return true;}catch(Exception e){return false;}finally{d.endTransaction();}}
        @JavascriptInterface public String normalPhone(String phone,String region){return PhoneSources.phone(phone,region);}
        /**
         * Lists launcher activities, so a package with several of them appears more than once.
         */
        @JavascriptInterface public String apps(){JSONArray r=new JSONArray();try{PackageManager p=getPackageManager();for(ResolveInfo a:p.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),0))r.put(new JSONObject().put("pkg",a.activityInfo.packageName).put("name",a.loadLabel(p).toString()));}catch(Exception ignored){}return r.toString();}
        /**
         * If a step throws, the keys after it are missing from the returned object.
         */
        @JavascriptInterface public String status(){JSONObject o=new JSONObject();try{for(String k:new String[]{"contacts","phone","sms"})o.put(k,getPreferences(MODE_PRIVATE).getBoolean(k,false));o.put("canNotify",getSystemService(NotificationManager.class).areNotificationsEnabled()).put("testerId",updates.feed.id()).put("listener",Alerts.active!=null).put("version",getPackageManager().getPackageInfo(getPackageName(),0).versionName);}catch(Exception ignored){}return o.toString();}
        /**
         * All photo names referenced by any people doc are gathered first; only UUID-shaped names
         * outside that set are deleted, and the pattern keeps the path inside the photo dir.
         */
        @JavascriptInterface public void removePhotos(String body){try{JSONArray ids=new JSONArray(body);java.util.Set<String> used=new java.util.HashSet<>();JSONArray p=store.docs("people");for(int i=0;i<p.length();i++){JSONArray photos=p.getJSONObject(i).optJSONArray("photos");if(photos!=null)for(int j=0;j<photos.length();j++)used.add(photos.getString(j));}for(int i=0;i<ids.length();i++){String id=ids.getString(i);if(id.matches("[a-f0-9-]{36}[.]jpg")&&!used.contains(id))new File(getFilesDir(),"photo/"+id).delete();}}catch(Exception ignored){}}
        /**
         * Every action runs on the UI thread; an uncaught exception ends in one generic toast.
         */
        @JavascriptInterface public void action(String name,String value){runOnUiThread(()->{try{switch(name){
            // On API 30 and up the listener detail screen for Alerts is tried first, falling back
            // to the general list.
            case"listener":if(Build.VERSION.SDK_INT>=30){try{startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,new ComponentName(Main.this,Alerts.class).flattenToString()));break;}catch(ActivityNotFoundException ignored){}}startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));break;
            // The value is kept for onActivityResult: as text for a vCard export, or as a char
            // array password for backup and restore. Restore opens any file; backup and export
            // create one with a suggested name.
            case"backup":case"restore":case"exportvcf":{boolean r=name.equals("restore"),export=name.equals("exportvcf");if(export)exportVcf=value;else backupPass=value.toCharArray();Intent pickIntent=new Intent(r?Intent.ACTION_OPEN_DOCUMENT:Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(r?"*/*":export?"text/x-vcard":"application/octet-stream");if(!r)pickIntent.putExtra(Intent.EXTRA_TITLE,export?"ComJoiner-kontakty.vcf":"ComJoiner-zaloha.cjb");startActivityForResult(pickIntent,r?75:export?76:74);break;}
            // value is the account stored with the source on success.
            case"contacts":case"sms":case"phone":case"callCount":case"smsCount":case"sims":case"badge":case"gmail":request(name,value);break;
            case"open":launch(new JSONObject(value));break;
            case"openSimBubble":try{PhoneApps.open(Main.this,new JSONObject(value));}catch(ActivityNotFoundException|SecurityException ignored){message("Aplikace není dostupná. V nastavení bubliny vyber jinou aplikaci.");}catch(IllegalStateException ignored){message("Vybraná SIM není dostupná. Zkontroluj nastavení bubliny.");}break;
            case"messengerAccount":startActivity(new Intent(Main.this,MessengerBrowser.class));break;
            case"openMessenger":try{JSONObject o=new JSONObject(value);Messenger.open(Main.this,o.getJSONObject("account"),o.optString("chat"));}catch(ActivityNotFoundException|SecurityException ignored){message("Messenger nelze otevřít. Zkontroluj volbu Otevřít v.");}break;
            // Only sms accounts proceed. The message is looked up on the io thread; if gone, the
            // page is told to reload unread messages. The thread opens on the UI thread only if
            // the activity is alive and focused.
            case"openSmsThread":JSONObject sms=new JSONObject(value);JSONObject account=sms.getJSONObject("account");if(!"sms".equals(account.optString("type")))break;io.execute(()->{try{PhoneSims.UnreadSms target=PhoneSims.read(Main.this).unreadMessage(Main.this,account.getString("simKey"),sms.getString("id"));if(target==null){message("Zpráva už není mezi dostupnými nepřečtenými SMS.");emit("reloadUnread",new JSONObject());return;}String targetPackage=PhoneApps.smsPackage(Main.this,account);android.app.PendingIntent reply=Alerts.smsNotification(targetPackage,target);runOnUiThread(()->{if(isDestroyed()||isFinishing()||!hasWindowFocus())return;try{PhoneApps.openSmsThread(Main.this,targetPackage,target,reply);}catch(Exception ignored){message("Tuto konverzaci se nepodařilo otevřít. Zprávu najdeš v náhledu nebo přes Všechny SMS.");}});}catch(Exception ignored){message("Nepřečtenou zprávu se nepodařilo načíst.");}});break;
            case"refresh":sync(true);break;
            case"counts":io.execute(()->{try{emit("counts",Alerts.snapshot(Main.this));Alerts.refreshBadge(Main.this);}catch(Exception ignored){}});break;
            // value names the preference key to turn off.
            case"disable":getPreferences(MODE_PRIVATE).edit().putBoolean(value,false).apply();emit("resume",new JSONObject());break;
            // Only two uppercase letters are stored; anything else is ignored.
            case"region":if(value.matches("[A-Z]{2}"))getPreferences(MODE_PRIVATE).edit().putString("region",value).apply();break;
            case"photo":case"vcf":case"facebook":case"text":pick(name,value);break;
            case"copy":((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("ComJoiner",value));break;
            case"update":updates.install();break;case"check":updates.check(true);break;case"checkAuto":updates.check(false);break;case"testing":updates.selectTesting("on".equals(value));break;case"toast":message(value);break;
            // waOpen catches a missing app separately and shows its own toast.
            case"waSetup":waWidgets.choose(value);break;case"waDisconnect":waWidgets.disconnect(value);break;case"waReconcile":waWidgets.reconcile();break;case"waWidget":waWidgets.show(value);break;case"waOpen":JSONObject o=new JSONObject(value);try{WhatsApp.open(Main.this,o.getString("pkg"),o.optString("chat"));}catch(ActivityNotFoundException|SecurityException ignored){message("Vybraná aplikace WhatsApp není dostupná.");}break;}
        }catch(Exception e){message("Akce není na tomto zařízení dostupná.");}});}
    }
}
