package com.fenririo.lovely.frame;

import android.content.Context;
import android.content.pm.PackageManager;

public class CheckPackage {
	/** Whether the package of that name is installed on the device. */
	public boolean isInstall(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// getPackageInfo throws this when no package of that name is installed, so it is the
			// only false case.
			return false;
		}
	}
}
