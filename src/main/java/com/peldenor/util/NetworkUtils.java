/*
 * Checks whether Wi-Fi or mobile data is connected and records the result on the app Session. When
 * neither is connected, it posts a toast to the main thread. getConnectivity returns 1 for Wi-Fi,
 * 0 for mobile and -1 for no connection or a null context, and isConnected builds on that result.
 */
package com.peldenor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.peldenor.dongnaemon.android.controller.Session;

public class NetworkUtils 
{
	
	public int getConnectivity(Context context)
	
	{
        int result = -1;

		if( context != null )
		{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// Wi-Fi is tested first, so when both networks are up the result is 1.
			if(wifi != null && wifi.isConnected()) result = 1;
			else if( mobile != null && mobile.isConnected() ) result = 0;
		}
		
		
			
		return result;
	}

	public boolean isConnected(final Context context)
	{
		if (context != null) {
			int linkStatus = getConnectivity(context);

			Session session = Session.getInstance(context);

			// Wi-Fi and mobile both mark the session connected; the two branches differ only in
			// their comments.
			if (linkStatus >= 0) {
				if (linkStatus == 1) {
					if (session != null) session.setConnected(true);
					// wifi
				} else if (linkStatus == 0) {
					//mobile network
					if (session != null) session.setConnected(true);
				}


				return true;
			} else {
				// not connected
				if (session != null) session.setConnected(false);


				try {
					// Posting through the main looper lets isConnected be called from any thread
					// while the toast is built on the main thread.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast t = Toast.makeText(context, "네트워크 연결이 유실되었습니다. 동네몬을 사용하실 수 없습니다.", Toast.LENGTH_SHORT);
							t.show();
								}
							});
				}catch(RuntimeException e){

				}
			}
		}

		// A null context also returns false here, without touching the session.
		return false;
	}

}
