/*
 * Restarts services after a boot that follows a recorded shutdown. A shutdown broadcast sets
 * SHUT_DOWN in AppPrefs. On boot completed, that flag starts LockScreenService with a reboot
 * marker, and it also starts ApplockService when PrefDao's APPLOCK_START is true.
 */
package com.norvaria.headlines.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.service.ApplockService;
import com.norvaria.headlines.service.LockScreenService;

public class MonitorSystemReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppPrefs settings = new AppPrefs(context);
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			if (settings.getBoolean("SHUT_DOWN", false)) {
				Intent i = new Intent(context.getApplicationContext(), LockScreenService.class);
				// The key and the value are the same action string, which marks this start as
				// coming after a reboot.
				i.putExtra("com.norvaria.headlines.action.REBOOT_LOCK",
						"com.norvaria.headlines.action.REBOOT_LOCK");
				context.getApplicationContext().startService(i);

				// 检查是否开启应用锁
				if (PrefDao.getInstance(context.getApplicationContext()).getBoolean("APPLOCK_START")) {
					context.getApplicationContext().startService(
							new Intent(context.getApplicationContext(), ApplockService.class));
				}
			}
		} else if (Intent.ACTION_SHUTDOWN.equals(action)) {
			settings.putBoolean("SHUT_DOWN", true);
		}
	}
}
