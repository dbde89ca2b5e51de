package com.quavetro.journal3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app the way the phone's launcher does (README: "Start the app"): the manifest's
 * MAIN/LAUNCHER activity with external storage mounted, then every activity it starts in turn.
 * Prints the texts of the screen it ends on and saves its picture as target/start-screen.png.
 * Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Set before launch so the app's card checks see a mounted card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// The first launcher activity found is taken.
		launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		Activity activity = null;
		// Follows each activity the last one started until none is started, so it ends on the
		// final screen.
		for (Intent next = launch; next != null && next.getComponent() != null; next = shadowOf(activity).getNextStartedActivity()) {
			System.out.println("started: " + next.getComponent().getShortClassName());
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			// Runs the main-looper tasks posted during setup before the next activity is read.
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("screen texts:");
		printTexts(root);
		// Measured and laid out at exactly 480x800, so draw has a size to paint into.
		layout(root, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		root.draw(canvas);
		if (activity instanceof TabActivity) {
			// Robolectric's TabHost does not start the tabs' activities: start the current one and
			// draw it into the tab content area, as the phone shows it.
			Intent tab = shadowOf(shadowOf(((TabActivity) activity).getTabHost()).getCurrentTabSpec()).getContentAsIntent();
			System.out.println("current tab: " + tab.getComponent().getShortClassName());
			View content = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get().getWindow().getDecorView();
			shadowOf(Looper.getMainLooper()).idle();
			printTexts(content);
			View area = activity.findViewById(android.R.id.tabcontent);
			int[] at = new int[2];
			area.getLocationInWindow(at);
			layout(content, area.getWidth(), area.getHeight());
			// Moves to the tab area's place in the window so the tab draws where the phone shows
			// it.
			canvas.translate(at[0], at[1]);
			content.draw(canvas);
		}
		// Relative to the working directory, the module folder when run under Maven.
		File file = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file.getAbsolutePath());
	}

	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	private static void printTexts(View view) {
		// Hidden views and everything under them are skipped.
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			// The hint is printed in brackets only when the text is empty.
			if (text != null && text.length() > 0) System.out.println("  " + text);
			else if (hint != null && hint.length() > 0) System.out.println("  [" + hint + "]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}
