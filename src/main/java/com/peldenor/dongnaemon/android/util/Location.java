/*
 * Shows a "searching" placeholder in the menu fragment's profile text view, then replaces it with
 * the text LocationFinder.getMenuInfo returns. The context must be a MainActivity. Any exception,
 * including a failed cast, is swallowed, so the last text set stays visible.
 */
package com.peldenor.dongnaemon.android.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.util.geo.LocationFinder;

public class Location {
	public static void update(Context context)
	{
		try{
			
			
			FragmentManager fm = ((MainActivity)context).getSupportFragmentManager();
			Fragment fragment = fm.findFragmentById(R.id.fragment_menu);
			// Returns quietly while the menu fragment is not attached or has no view yet, since
			// there is nowhere to write.
			if( fragment == null ) return;
			View root = fragment.getView();
			if( root == null ) return;
			
			((TextView)root.findViewById(R.id.mnu_profile_string)).setText("검색중...");
			

			// The placeholder is set before this call, so it stays visible if getMenuInfo throws
			// and the catch below swallows the exception.
			String info = LocationFinder.getMenuInfo(context, null);
			((TextView)root.findViewById(R.id.mnu_profile_string)).setText(info);

		}catch(Exception e)
		{
			
		}

	}
}
