/*
 * Supplies this app's drawable resource IDs and a license key string to the shared application
 * base class.
 */
package com.gartavio.sorcery4;

import com.gartavio.common.GartavioApplication;

public class Sorcery4 extends GartavioApplication {
	@Override
	public int icon() {
		return R.drawable.icon;
	}
	
	@Override
	public int iconSmall() {
		return R.drawable.icon_small;
	}
	
	@Override
	public int logo() {
		return R.drawable.logo;
	}
	
	@Override
	public String getPublicKey() {
		return "YOUR_LICENSE_PUBLIC_KEY";
	}
}
