/*
 * Shared setup and helpers for the Robolectric job tests. begin empties the list of kept response
 * handlers, starts and resets the stub server, clears the session and places the device with a
 * fresh location fix. The other helpers drive the main looper, log in through the real login
 * screen, and read started intents, dialogs, toasts and view text. until is the wait loop that
 * loginAs and toast build on; it polls against a wall-clock limit.
 */
package com.dorberel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.dorberel.app.R;
import com.dorberel.func.Utils;
import com.dorberel.view.LoginActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/** What every job test starts from: the server, no session, and the device in Shanghai. */
public final class Jobs {

	/**
	 * Only static helpers; no instances.
	 */
	private Jobs() {
	}

	/**
	 * android-async-http 1.4.4 reaches a response handler only through a WeakReference, so a GC
	 * before the looper idles drops the reply: keep every handler.
	 */
	@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
	public static class KeepResponders {
		/**
		 * Static, so it outlives each test until the next begin clears it. Both places that touch
		 * it lock on the list itself.
		 */
		static final List<AsyncHttpResponseHandler> KEPT = new ArrayList<AsyncHttpResponseHandler>();
		@RealObject
		private Object real;

		/**
		 * Stands in for the real constructor. It records the responder first, then runs the real
		 * constructor with the same argument so the handler object is still fully initialized.
		 */
		@Implementation
		protected void __constructor__(AsyncHttpResponseHandler responder) {
			synchronized (KEPT) {
				KEPT.add(responder);
			}
			Shadow.invokeConstructor(real.getClass(), real, ClassParameter.from(AsyncHttpResponseHandler.class, responder));
		}
	}

	/**
	 * Order matters: handlers left from the previous test are dropped before any new request, the
	 * server is up before it is reset, and the session is null so every test starts logged out.
	 */
	public static void begin() {
		synchronized (KeepResponders.KEPT) {
			KeepResponders.KEPT.clear();
		}
		StubServer.start();
		StubServer.reset();
		Utils.SESSION = null;
		at(31.221134, 121.440429);
	}

	/** Puts the device at this position, in Shanghai. */
	public static void at(double latitude, double longitude) {
		Application app = RuntimeEnvironment.getApplication();
		Address address = new Address(Locale.CHINA);
		address.setLocality("上海市");
		// The geocoder is read from a field of the application, and its shadow is set so any
		// reverse lookup returns this single address.
		shadowOf((Geocoder) ReflectionHelpers.getField(app, "geocoder")).setFromLocation(Arrays.asList(address));
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// The app asks for fixes at most every 5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Stamped after the 6 s idle so the fix's time matches the advanced clock rather than the
		// time before it.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(fix);
		// Runs the location callback and any work it posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as replies from the server arrive. */
	public static void until(BooleanSupplier condition) {
		// The deadline uses the wall clock, not looper time, because replies come from a real
		// server on other threads.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached in 60 s");
			}
			try {
				// Gives those threads 20 ms between polls. An interrupt turns into a test failure.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Stops the server, so that requests fail as on a lost network; StubServer.start() brings it back. */
	public static void serverDown() {
		((HttpServer) ReflectionHelpers.getStaticField(StubServer.class, "server")).stop(0);
		// stop(0) waits no time for open exchanges. The field is then nulled.
		ReflectionHelpers.setStaticField(StubServer.class, "server", null);
	}

	/**
	 * Builds a fresh login screen, types the credentials and clicks. It waits only for some
	 * session to exist: it does not check which user, and a refused login ends in the 60 s failure
	 * of until.
	 */
	public static void loginAs(String uname, String pwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(uname);
		((EditText) login.findViewById(R.id.login_password)).setText(pwd);
		login.findViewById(R.id.login_button).performClick();
		until(() -> Utils.SESSION != null);
	}

	public static Intent started() {
		Intent last = null;
		// Drains the application's whole queue of started activities. Later calls then see only
		// newer starts, and the result is null when nothing was started.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			last = i;
		}
		return last;
	}

	public static AlertDialog dialog() {
		// The latest dialog shown anywhere, not only by one activity.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void pick(String title, int item) {
		assertEquals(title, shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(item);
		// Lets the click's handlers and anything they post run before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void toast(String text) {
		// Waits for a toast with exactly this text, since it may follow a server reply.
		until(() -> ShadowToast.showedToast(text));
	}

	/**
	 * Depth-first, each TextView's text followed by a space. Buttons and EditTexts are TextViews,
	 * so they count; a view that is neither a TextView nor a group adds nothing. A group holding
	 * TextViews "A" and "B" gives "A B ".
	 */
	public static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + " ";
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}
}
