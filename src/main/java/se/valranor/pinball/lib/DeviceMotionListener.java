/*
 * Forwards the first three values of each sensor event, the x, y and z axes for an accelerometer,
 * to the engine unchanged. Accuracy changes are dropped, and the Context is not used.
 */
package se.valranor.pinball.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import se.valranor.pinball.common.PinballLib;

/**
 * Hands each accelerometer reading to the engine as its orientation vector.
 */
public class DeviceMotionListener implements SensorEventListener {
	private final PinballLib pinballLib;

	public DeviceMotionListener(Context context, PinballLib pinballLib) {
		this.pinballLib = pinballLib;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		pinballLib.updateOrientationVector(event.values[0], event.values[1], event.values[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
