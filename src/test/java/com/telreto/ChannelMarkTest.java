/*
 * Checks under Robolectric that ChannelMarkManager stores a channel mark encrypted and reads it
 * back, and that AESUtils decrypts only with the key it encrypted with.
 */
package com.telreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.telreto.util.AESUtils;
import com.telreto.util.ChannelMarkManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelMarkTest {

	@Test
	public void channelMarkIsSavedEncryptedAndReadBack() throws Exception {
		ChannelMarkManager marks = ChannelMarkManager.getInstance(RuntimeEnvironment.getApplication());
		marks.saveChannelMark("com.telreto.demo.one");

		// The mark is stored in a file named after the package, in a com.telreto folder of
		// external storage. Its bytes must not contain the plain package name.
		File file = new File(Environment.getExternalStorageDirectory(), "com.telreto/com.telreto.demo.one");
		String stored = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertFalse(stored, stored.contains("com.telreto"));
		String mark = marks.readChannelMark("com.telreto.demo.one");
		// Read back, the mark holds the two package names and a date in Date.toString form. An
		// unknown package reads as an empty string.
		assertTrue(mark, mark.matches("com\\.telreto,com\\.telreto\\.demo\\.one;\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d .+ \\d{4}"));
		assertEquals("", marks.readChannelMark("com.telreto.demo.unknown"));
	}

	@Test
	public void onlyTheSameKeyDecrypts() {
		String data = AESUtils.encrypt("ads8", "com.telreto,com.telreto.demo.one");
		assertEquals("com.telreto,com.telreto.demo.one", AESUtils.decrypt("ads8", data));
		// A different key either yields other text or throws IllegalArgumentException; both
		// outcomes pass the test.
		try {
			assertNotEquals("com.telreto,com.telreto.demo.one", AESUtils.decrypt("ads9", data));
		} catch (IllegalArgumentException expected) {
			// a wrong key mostly fails the padding check
		}
	}
}
