/*
 * Static helpers and app-wide state: the signed-in user's session, a toast shortcut, a video type
 * choice, a connectivity check and the device's IPv4 address.
 */
package com.dorberel.func;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.dorberel.data.UserSession;

public class Utils {
	/**
	 * Null until some code assigns a session, so readers check for null first.
	 */
	public static UserSession SESSION = null;
	public static final String WXappId = "wx_app_dorberel";
	/**
	 * Computed once, when the class loads, so later network changes do not update it.
	 */
	public static String IP = getLocalIp();

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** The type a video player is asked to open the video at this address with: mp4 by its name, else 3gpp. */
	public static String videoType(String url) {
		// Only the exact lowercase ".mp4" ending counts, so "a.MP4" or an address with a query
		// after .mp4 gets video/3gpp. A null url throws.
		return url.endsWith(".mp4") ? "video/mp4" : "video/3gpp";
	}

	public static boolean checkNewWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static String getLocalIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}
}
