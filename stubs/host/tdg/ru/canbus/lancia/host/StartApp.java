package tdg.ru.canbus.lancia.host;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import tdg.ru.canbus.lancia.MainActivity;
import tdg.ru.canbus.lancia.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in: there is no head unit here, so Robolectric plays Android's part. It stores a
 * Bluetooth ELM327 as the adapter, attaches the ELM327 stand-in streaming the frames in
 * stubs/host/frames.txt, launches MainActivity, runs the services the app starts, lets the main
 * looper run, then saves a screenshot of the main screen to target/main-screen.png and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		String address = "00:1D:A5:68:98:8B";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.pref_odb_device_type_key), "0")
				.putString(RuntimeEnvironment.getApplication().getString(R.string.pref_change_odb_device_key), address).commit();
		Elm327Adapter adapter = new Elm327Adapter(address);
		adapter.setFrames(Files.readAllLines(Paths.get("stubs/host/frames.txt")));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 20; i++) {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Connection state: " + ((TextView) activity.findViewById(R.id.connection_state)).getText());
		System.out.println("Screenshot: target/main-screen.png");
		adapter.close();
	}
}
