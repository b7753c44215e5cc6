/*
 * Helpers to list and start installed apps. getLaunchableActivities asks the package manager for
 * launcher activities and drops some packages. launchApp opens an app by package name, with a
 * special case for contacts.
 */
package tdg.ru.canbus.lancia.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class AppLauncher {
	public static List<ResolveInfo> getLaunchableActivities(Context context) {
		// Stays null, not an empty list, when there is no package manager.
		List<ResolveInfo> activities = null;
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
			activities = new ArrayList<ResolveInfo>();
			for (ResolveInfo info : apps) {
				// The checks are substring matches, so any package name containing one of these
				// strings is left out, not just an exact match.
				if (info.activityInfo != null
						&& !info.activityInfo.packageName
								.contains("com.android.settings")
						&& !info.activityInfo.packageName
								.contains("com.android.providers")
						&& !info.activityInfo.packageName
								.contains("com.example.android.apis")) {
					activities.add(info);
				}
			}
		}
		return activities;
	}

	public static void launchApp(Context context, String packageName) {
		if (packageName != null) {
			try {
				Intent appLaunchIntent;
				if (packageName.equalsIgnoreCase("com.android.contacts")) {
					// Contacts is opened by viewing the contacts content URI in a new task instead
					// of through its launch intent.
					appLaunchIntent = new Intent(Intent.ACTION_VIEW,
							ContactsContract.Contacts.CONTENT_URI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				} else {
					appLaunchIntent = context.getPackageManager()
							.getLaunchIntentForPackage(packageName);
				}

				// Any exception from looking up or starting the activity is swallowed, so a failed
				// launch leaves no trace.
				context.startActivity(appLaunchIntent);
			} catch (Exception e) {

			}
		}
	}

}
