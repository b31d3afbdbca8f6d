/*
 * Checks what launching CordovaApp sets up and how the screen then reacts. The phone page loads in
 * portrait and the xlarge page in landscape, BeaconServ is started, and mainApp is bound to the
 * page with a showToast call. Accelerometer turns reach the page as
 * javascript:deviceOrientationChanged calls, once per new quarter. After the activity is
 * destroyed, alert broadcasts and turns leave the page alone.
 */
package com.allemex.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * Robolectric gives each test a fresh application, so started services and sensors do not
	 * carry over between tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherOpensThePhonePageStartsTheServiceAndTheBridge() {
		assertEquals(CordovaApp.class.getName(),
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		CordovaApp activity = Device.launch().get();
		assertEquals("file:///android_asset/www/index.html", Device.lastUrl(activity));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// getNextStartedService takes the start off the queue; Device.runBeaconServ reads the same
		// queue in other tests.
		assertEquals(BeaconServ.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(shadowOf(Device.webView(activity)).getJavascriptInterface("mainApp") instanceof WebAppInterface);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void extraLargeScreenOpensTheTabletPageInLandscape() {
		CordovaApp activity = Device.launch().get();
		assertEquals("file:///android_asset/www/tablet.html", Device.lastUrl(activity));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void pageShowToastShowsAnAndroidToast() {
		CordovaApp activity = Device.launch().get();
		WebAppInterface mainApp = (WebAppInterface) shadowOf(Device.webView(activity)).getJavascriptInterface("mainApp");
		mainApp.showToast("Hello from the page");
		assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void turningTheDeviceReportsEachNewQuarterOnce() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Added before launch, so the sensor exists when the activity looks for an accelerometer.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		CordovaApp activity = Device.launch().get();
		// Each pair is the clockwise turn and the angle the page receives, so 270 is reported as
		// -90.
		int[][] turns = {{90, 90}, {180, 180}, {270, -90}, {0, 0}};
		for (int[] turn : turns) {
			turn(sensors, accelerometer, turn[0]);
			assertEquals("javascript:deviceOrientationChanged(" + turn[1] + ");", Device.lastUrl(activity));
		}
		// about:blank marks the page, so any further orientation call would replace it.
		Device.webView(activity).loadUrl("about:blank");
		turn(sensors, accelerometer, 20);
		// 20 and 45 degrees, after the quarter at 0, must not be reported.
		turn(sensors, accelerometer, 45);
		assertEquals("about:blank", Device.lastUrl(activity));
	}

	@Test
	public void aClosedScreenTakesNoMoreAlertsNorTurns() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ActivityController<CordovaApp> controller = Device.launch();
		WebView page = Device.webView(controller.get());
		// Destroyed before the broadcast and the turn, so the URL kept in closed is the last one
		// the live screen loaded.
		controller.pause().stop().destroy();
		String closed = shadowOf(page).getLastLoadedUrl();
		// An enter_region broadcast carrying the AppPrompt and OSPrompt extras sent by the app's
		// own code.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("enter_region").putExtra("AppPrompt", "Hi").putExtra("OSPrompt", "Hi"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(closed, shadowOf(page).getLastLoadedUrl());
		turn(sensors, accelerometer, 90);
		assertEquals(closed, shadowOf(page).getLastLoadedUrl());
	}

	/* Gravity along the screen for a device turned clockwise by the given degrees. */
	private static void turn(SensorManager sensors, Sensor accelerometer, int degrees) {
		// Rotates gravity by the turn. For 0 degrees the angle is 90°, giving (0, 9.8, 0),
		// upright. For 90 degrees it is 0°, giving (-9.8, 0, 0). For 270 degrees it is -180°,
		// giving (9.8, about 0, 0).
		double angle = Math.toRadians(90 - degrees);
		float[] gravity = {(float) (-9.8 * Math.cos(angle)), (float) (9.8 * Math.sin(angle)), 0f};
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
	}
}
