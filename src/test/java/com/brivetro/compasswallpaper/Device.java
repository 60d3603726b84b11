package com.brivetro.compasswallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.function.BooleanSupplier;

/** The device's sensors for the tests, and the placeholder art's colours. */
final class Device {

	static final int BACK_1 = 0xFF1A2A4A, BACK_3 = 0xFF4A1A1A, BACK_4 = 0xFF3A1A4A;
	static final int RING_1 = 0xFF6080C0, CB_1 = 0xFFE0E8F8, DI_1 = 0xFF203060, CA_1 = 0xFFA0A0A8;
	static final int AR_1 = 0xFFD02020, AR_1_B = 0xFFF08080, AR_2 = 0xFF2040D0, PIN_1 = 0xFF303030;

	private Device() {
	}

	/** Gives the context's sensor manager an accelerometer and a magnetometer. */
	static ShadowSensorManager sensors(Context context) {
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		return sensors;
	}

	/** Lying flat with its top to the east: north is to its left, an azimuth of 90 degrees. */
	static void headEast(ShadowSensorManager sensors) {
		send(sensors, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
		send(sensors, Sensor.TYPE_MAGNETIC_FIELD, -30, 0, -40);
	}

	private static void send(ShadowSensorManager sensors, int type, float... values) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(1).build());
	}

	/** Waits up to five seconds for a render thread to make the condition true. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
