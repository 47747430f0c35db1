/*
 * Turns accelerometer readings into shake callbacks: start registers this listener only when the
 * device has an accelerometer, onSensorChanged tests each reading, and stop unregisters it;
 * lastShake carries over between readings to space callbacks apart.
 */
package com.taldario.ddsignup.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * "摇一摇": listens to the accelerometer between start and stop and runs onShake when the phone
 * is shaken (a jolt well above gravity, at most once a second).
 */
public class ShakeDetector implements SensorEventListener {
	/**
	 * 2.5 g is about 24.5 m/s², while a phone at rest reads about 9.8, so ordinary tilting stays
	 * below it.
	 */
	private static final float SHAKE_ACCELERATION = 2.5f * SensorManager.GRAVITY_EARTH;
	private static final long MIN_INTERVAL_MS = 1000;

	private final SensorManager sensorManager;
	private final Runnable onShake;
	private long lastShake;

	public ShakeDetector(Context context, Runnable onShake) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.onShake = onShake;
	}

	public void start() {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Magnitude of the whole vector, gravity included; for example (20, 10, 9.8) gives
		// sqrt(596.04), about 24.41, just under the threshold.
		double acceleration = Math.sqrt(x * x + y * y + z * z);
		long now = System.currentTimeMillis();
		// lastShake starts at 0, so the first strong reading passes the interval test.
		if (acceleration > SHAKE_ACCELERATION && now - lastShake > MIN_INTERVAL_MS) {
			lastShake = now;
			onShake.run();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
