/*
 * Schedules and runs background jobs that keep stored history, contacts and a badge count current.
 * schedule registers a persisted periodic job and content-triggered jobs for the call log, SMS/MMS
 * and contacts, each only when its permissions are granted and no job with that id is pending.
 * onStartJob works on Alerts.worker, then on the main thread re-registers the one-shot trigger
 * jobs and calls jobFinished. Call and SMS jobs only refresh the badge, while other jobs also
 * import enabled history and contacts.
 */
package cz.brivotra.comjoiner;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import org.json.JSONArray;
import org.json.JSONObject;

public class Background extends JobService {
  /**
   * Job ids that onStartJob branches on to pick its work.
   */
  static final int PERIODIC = 7712;
  static final int CONTACTS = 7713;
  static final int CALLS = 7714;
  static final int SMS = 7715;

  static void schedule(Context ctx) {
    JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
    ComponentName svc = new ComponentName(ctx, Background.class);
    // Scheduling an existing id replaces the pending job, which would restart its period, so it is
    // skipped.
    if (scheduler.getPendingJob(PERIODIC) == null) {
      // 30 * 60 * 1000 = 1,800,000 ms, so this runs every 30 minutes and is kept across reboots.
      scheduler.schedule(new JobInfo.Builder(PERIODIC, svc)
          .setPeriodic(30 * 60 * 1000).setPersisted(true).build());
    }

    if (scheduler.getPendingJob(CALLS) == null) {
      scheduleCountUpdate(ctx, CALLS);
    }
    if (scheduler.getPendingJob(SMS) == null) {
      scheduleCountUpdate(ctx, SMS);
    }
    if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        && scheduler.getPendingJob(CONTACTS) == null) {
      // Changes to descendant URIs trigger too, and the job waits until changes stop
      // for 10 seconds.
      scheduler.schedule(new JobInfo.Builder(CONTACTS, svc)
          .addTriggerContentUri(new JobInfo.TriggerContentUri(ContactsContract.AUTHORITY_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
          .setTriggerContentUpdateDelay(10*1000).build());
    }
  }

  static void scheduleCountUpdate(Context ctx, int id) {
    // Any id other than SMS is treated as a call-log job.
    boolean isText = id == SMS;
    // Without both permissions nothing is scheduled, so no job exists for this id.
    if (ctx.checkSelfPermission(isText ? Manifest.permission.READ_SMS : Manifest.permission.READ_CALL_LOG)
        == PackageManager.PERMISSION_GRANTED
        && ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
      JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(ctx, Background.class))
          .setTriggerContentUpdateDelay(1000).setTriggerContentMaxDelay(5000);
      Uri uri = isText ? Telephony.Sms.CONTENT_URI : CallLog.Calls.CONTENT_URI;
      builder.addTriggerContentUri(new JobInfo.TriggerContentUri(uri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
      if (isText) builder.addTriggerContentUri(new JobInfo.TriggerContentUri(Telephony.MmsSms.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
      ctx.getSystemService(JobScheduler.class).schedule(builder.build());
    }
  }
  
  @Override public boolean onStartJob(JobParameters params) {
    // The work runs off the main thread, and returning true below keeps the job open until
    // jobFinished.
    Alerts.worker.execute(() -> {
      try {
        if (params.getJobId() == CALLS || params.getJobId() == SMS) {
          Alerts.refreshBadge(this);
        } else {
          SharedPreferences prefs = getSharedPreferences("Main", Context.MODE_PRIVATE);
          for (String kind : new String[] {"sms", "phone" }) {
            if (prefs.getBoolean(kind, false) && checkSelfPermission(kind.equals("sms") ? Manifest.permission.READ_SMS : Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
              // The account key is built from the kind, for example "smsAccount", and the region
              // defaults to "CZ".
              PhoneSources.history(this, kind, prefs.getString(kind + "Account", ""), prefs.getString("region", "CZ"));
            }
          }
          if (prefs.getBoolean("contacts", false) && checkSelfPermission(Manifest.permission.READ_CONTACTS)
              == PackageManager.PERMISSION_GRANTED) {
            JSONArray contacts = PhoneSources.contacts(this);
            JSONArray contactUpdates = new JSONArray();
            for (int i = 0; i < contacts.length(); i++) {
              JSONObject contact = contacts.getJSONObject(i);
              // Each contact becomes an "inbox" update keyed by its own id.
              contactUpdates.put(new JSONObject().put("kind", "inbox").put("id", contact.getString("id")).put("value", contact));
            }
            Store.get(this).apply(contactUpdates);
          }
          Alerts.refreshBadge(this);
        }
      } catch (Exception e) {
        // failures are ignored; the job is finished below either way
      } finally {
        new Handler(getMainLooper()).post(() -> {
          // Content-trigger jobs fire once, so call and SMS jobs are registered again after each
          // run.
          if (params.getJobId() == CALLS || params.getJobId() == SMS) scheduleCountUpdate(this, params.getJobId());
          // false means the system does not retry this run.
          jobFinished(params, false);
          if (params.getJobId() == CONTACTS) schedule(this); // content triggers fire once, so register again
        });
      }
    });
    return true;
  }
  @Override public boolean onStopJob(JobParameters params) {
    // Returning true asks the system to reschedule a job stopped before it finished.
    return true;
  }

}
