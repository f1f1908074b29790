/*
 * Renders the login screen under Robolectric at a fixed 480 by 800 size, saves the drawn frame as
 * a PNG and prints every visible text on it. The test forces measure, layout and draw in that
 * order on the window's decor view, then hands the same view to a recursive walk that prints texts
 * and hints.
 */
package trak.spotem.location;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The start: runs the app as a phone starts it (MyApplication, then the launcher activity of the
 * manifest), with the backend stand-in running, writes target/start.png and prints the texts shown.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs fix the window at 480 by 800 whatever the emulated screen reports, so the
		// bitmap below matches the laid-out view pixel for pixel.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (picture: " + png.getAbsolutePath() + ")");
		print(root);
	}

	/**
	 * Depth-first walk; a view that is not VISIBLE is skipped along with all its children. An
	 * empty field prints its hint in brackets, e.g. hint Login prints field: [Login]; buttons are
	 * TextViews too and print as text.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			if (text.isEmpty() && t.getHint() != null)
				text = "[" + t.getHint() + "]";
			if (!text.isEmpty())
				System.out.println((v instanceof EditText ? "field: " : "text: ") + text);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
