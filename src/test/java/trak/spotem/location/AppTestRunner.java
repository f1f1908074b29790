/*
 * Runs each test under Robolectric only after the app's database folder has been emptied and
 * recreated and the backend server started, so every test begins like a fresh install with a live
 * backend.
 */
package trak.spotem.location;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * The host's part of the phone: before the application starts, the device folder that DBAdapter
 * copies the database into is laid anew (a fresh install), and the backend stand-in runs.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public static final File DEVICE_DIR = new File("/data/data/trak.spotem.location/databases");

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		delete(DEVICE_DIR);
		DEVICE_DIR.mkdirs();
		backend.BackendServer.start();
		// The folder reset and server start come before the superclass call, so the app never sees
		// data from an earlier test.
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}

	/**
	 * Deletes depth first, because File.delete fails on a non-empty folder; listFiles gives null
	 * for a plain file or a missing path, which ends the recursion there.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
