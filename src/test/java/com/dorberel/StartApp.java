package com.dorberel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dorberel.app.R;
import com.dorberel.view.MainActivity;

/** The README's start command: launches the app and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Jobs.begin();
		// visible() attaches the window. Without it isShown() is false and nothing prints.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		ListView spots = (ListView) main.findViewById(R.id.index_new_lv);
		// Rows can exist before their items do, so wait until the first row has data.
		Jobs.until(() -> spots.getCount() > 0 && spots.getItemAtPosition(0) != null);
		// Robolectric's TabHost keeps no tab hidden, so the home tab is printed by itself.
		print(MainActivity.login_btn);
		print(main.findViewById(R.id.main_index));
	}

	/**
	 * Depth first. A hidden view is skipped with all its children. Only non-empty texts print.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
