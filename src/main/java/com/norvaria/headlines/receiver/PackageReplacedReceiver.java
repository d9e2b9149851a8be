/*
 * After this app is updated, restarts LockScreenService without extras, and also starts
 * ApplockService when PrefDao's APPLOCK_START flag is true. Any other action is ignored. Unlike
 * the boot path, no shutdown flag is checked.
 */
package com.norvaria.headlines.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvaria.headlines.database.PrefDao;
import com.norvaria.headlines.service.ApplockService;
import com.norvaria.headlines.service.LockScreenService;

public class PackageReplacedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			context.getApplicationContext().startService(
					new Intent(context.getApplicationContext(), LockScreenService.class));
			
			// 检查是否开启应用锁
			if (PrefDao.getInstance(context.getApplicationContext()).getBoolean("APPLOCK_START")) {
				context.getApplicationContext().startService(
						new Intent(context.getApplicationContext(), ApplockService.class));
			}
		}
	}
}
