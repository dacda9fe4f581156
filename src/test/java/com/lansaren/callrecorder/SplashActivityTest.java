/*
 * Robolectric tests of the launcher screen under different device locales. Each starts
 * SplashActivity from the package's launcher intent and checks which language its resources ended
 * up with. It then advances the main looper to see whether, and when, the splash hands over to the
 * main screen.
 */
package com.lansaren.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private ActivityController<SplashActivity> launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lansaren.callrecorder");
		// Fails if the manifest's launcher entry is not the splash screen.
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
	}

	@Test
	@Config(qualifiers = "de")
	public void opensMainScreenAfterThreeSecondsInDeviceLanguage() {
		SplashActivity splash = launch().get();
		assertEquals("de", splash.getResources().getConfiguration().locale.getLanguage());

		// Nothing is started at 2.9 s; by 3.1 s the main screen has been started and the splash is
		// finishing, so the hand-over comes at about three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).peekNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(CallRecordingAppActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The intent the splash sent is enough to build a working main screen.
		Activity main = Robolectric.buildActivity(CallRecordingAppActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnOnOff).getVisibility());
	}

	@Test
	@Config(qualifiers = "xx")
	public void unsupportedLanguageFallsBackToEnglishAndLeavingEarlyOpensNothing() {
		ActivityController<SplashActivity> controller = launch();
		// An unsupported language qualifier ends up as English.
		assertEquals("en", controller.get().getResources().getConfiguration().locale.getLanguage());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Leaving after one second and then idling five more checks that the delayed hand-over is
		// dropped once the splash is destroyed.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void taiwaneseChineseGetsTraditionalChinese() {
		assertEquals(Locale.TAIWAN, launch().get().getResources().getConfiguration().locale);
	}
}
