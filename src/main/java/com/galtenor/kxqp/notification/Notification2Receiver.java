package com.galtenor.kxqp.notification;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.GameUtil;
import com.galtenor.kxqp.init.AppInitManager;
import com.galtenor.kxqp.ui.view.AdPopupManager;

import java.util.ArrayList;

public class Notification2Receiver extends BroadcastReceiver{
	private static Context appContext;
	
	public static boolean receiving = false;
	public static boolean syncing = false;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class.
	 */
	private static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d("Notification2Receiver", "Notification2Receiver handleMessage enter");
			// appContext is assigned in onReceive before any message is queued.
			ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null) {
				Log.d("Notification2Receiver", "Notification2Receiver handleMessage networkInfo != null");
				boolean hasNetwork = networkInfo.isAvailable() && networkInfo.isConnected();
				if (hasNetwork) {
					// MODE_MULTI_PROCESS exists only from API 11, so older releases use
					// MODE_PRIVATE.
					SharedPreferences sharePre = appContext.getSharedPreferences("platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
					long lastTime = sharePre.getLong("check_time", 0);
					long currentTime = System.currentTimeMillis();
					// True only when a time is stored and 0 ≤ now − last < 86,400,000 ms, which is
					// one day. A clock moved back before the stored time makes it false.
					boolean withinOneDay = (lastTime != 0 && currentTime >= lastTime && (currentTime  < lastTime + 1000*60*60*24));
					// On Wi-Fi the service always starts. Other networks start it only if no check
					// is recorded or the last one is outside that day.
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || lastTime == 0 || !withinOneDay) {
						Intent intent = new Intent(appContext.getPackageName() + ".action.smtmasrv");
						intent.setComponent(new ComponentName(appContext.getPackageName(), "com.android.ggapsvc.LBService"));
						intent.setPackage(appContext.getPackageName());
						intent.putExtra("checkPeriod", true);
						try {
							appContext.startService(intent);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	};

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d("Notification2Receiver", "Notification2Receiver onReceive enter");
		appContext = context;
		// A null intent or action is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				boolean hasNetwork = networkInfo != null && networkInfo.isAvailable();
				if (hasNetwork) {
					// Removing message 0 first collapses a burst of broadcasts into one check, 10
					// s after the last one.
					handler.removeMessages(0);
					handler.sendEmptyMessageDelayed(0, 10000);
					// Exceptions from startService are ignored, so the receiver does not crash on
					// them.
					try {
						Intent serviceIntent = new Intent("com.galtenor.kxqp.action.SmtServService");
						serviceIntent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.SmtServService"));
						context.startService(serviceIntent);
					} catch (Exception e) {
					}
				}
				
				// Only connectivity changes start this thread, and only while syncing is false.
				if (!syncing && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					new Thread() {
						@Override
						public void run() {
							syncing = true;
							if (!GameUtil.isPlatformLoaded()) {
								Application application = (Application) appContext.getApplicationContext();
								AppInitManager applicationManager = AppInitManager.getInstance();
								applicationManager.attach(application, application);
								applicationManager.init(application);
								GameUtil.setPlatformLoaded(true);
							}
							ArrayList<String> appList = new ArrayList<String>();
							appList.add("com.tencent.mm");
							AppInitManager.getInstance().forwardBroadcast(intent, appList);
							syncing = false;
						}
					}.start();
				}
			} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				try {
					Intent serviceIntent = new Intent("com.galtenor.kxqp.action.SmtServService");
					serviceIntent.setComponent(new ComponentName(context.getPackageName(), "com.galtenor.kxqp.SmtServService"));
					context.startService(serviceIntent);
				} catch (Exception e) {
				}
			} else if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_DATE_CHANGED)) {
				SharedPreferences sharedPreferences = context.getSharedPreferences("timeToQuery", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
				// A manual clock or date change zeroes last_time, discarding a time stored under
				// the old clock.
				sharedPreferences.edit().putLong("last_time", 0).commit();
			} else if (action.equals(context.getPackageName() + ".b64.action.stop.animation")) {
				if (AdPopupManager.getInstance().isShowing()) {
					AdPopupManager.getInstance().setShowing(false).dismiss();
				}
			}
		}
	}


}
