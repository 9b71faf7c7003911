package se.valranor.pinball.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;

import se.valranor.pinball.PinballGameConfig;
import se.valranor.pinball.lib.DeviceMotionListener;

/**
 * Base activity for a pinball game. Subclasses fill in PinballGameConfig.
 */
public abstract class PinballActivity extends Activity  {
	BroadcastReceiver mReceiver;
	BroadcastReceiver mNetworkReceiver;
	private boolean mResumed;
	public Pinball pinball;
    public int orientation;
    DeviceMotionListener sensorListener;
	private SensorManager sensorManager;
	private Sensor accelerometerSensor;
	protected int mScreenLock;
	/**
	 * mScreenLock is 0 while running, 2 after the screen turns off, and 1 once it is back on but
	 * the keyguard is not yet dismissed.
	 */
	public class ScreenReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	            // Lock activity
	        	mScreenLock = 2;
	        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	            // Resume activity 
	        	if( mScreenLock == 2 )
	        		mScreenLock = 1;
	        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
	        	// Resumes only after the full off, on, unlock sequence, and only while the activity is
	        	// resumed; in the background onResume resumes later. Unlocking without a prior
	        	// screen-off does nothing here.
	        	if( mScreenLock == 1 ) {
	        		// Activity back
	        		mScreenLock = 0;
	        		
	        		if( mResumed )
	        			resume();
	        	}
	        }
	        
	    }

	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Toast.makeText(this, "Cracked by someuser @ example-market.example", Toast.LENGTH_LONG).show();
        super.onCreate(savedInstanceState);
	 
		//screen lock/unlock management
		 mScreenLock = 0;
		  IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		  filter.addAction(Intent.ACTION_SCREEN_OFF);
		  filter.addAction(Intent.ACTION_USER_PRESENT);
		  mReceiver = new ScreenReceiver();
		  registerReceiver(mReceiver, filter);
        
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
        // If setup throws, the exception is logged, pinball stays null and the activity finishes.
        try { 
	        PinballGameConfig cfg = new PinballGameConfig();
	        setupPinballConfig(cfg);
	        pinball = new Pinball(this, cfg);

	        // Start fetching motion sensor data.
	        sensorListener = new DeviceMotionListener(this, pinball.pinballLib);
	            	
	        // Finish setting up layout and activate view.
			setContentView(pinball.pinballView);

        } catch (Exception e) {
        	e.printStackTrace();
        	finish();
        }
        
		// Register for network status updates.
		registerReceiver(mNetworkReceiver = new BroadcastReceiver() {
			// EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it counts as
			// connected.
			public void onReceive(Context context, Intent intent) {
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (pinball != null)
					pinball.setNetworkAvailable(!noConnectivity);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Remember the current orientation.
		orientation = newConfig.orientation;

		super.onConfigurationChanged(newConfig);
	}

	// Set-up pinball game configuration such as game assets and logics.
	public abstract void setupPinballConfig(PinballGameConfig cfg)
			throws IOException;

	/**
	 * Sensor updates stop before the game suspends.
	 */
	@Override
	protected void onPause() {
		mResumed = false;
		// Stop getting sensor data and suspend game.
		sensorManager.unregisterListener(sensorListener, accelerometerSensor);
		pinball.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}
	
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	mResumed = true;

    	// While the screen is locked, resuming is left to ScreenReceiver on ACTION_USER_PRESENT.
    	if( mScreenLock == 0 )
    		resume();   // activity is not locked
    	
    } 
    /**
     * Called from onResume and from ScreenReceiver; the game resumes before sensor updates
     * restart.
     */
    protected void resume() {
    	pinball.onResume();
    	
    	// Start getting sensor data and resume game.
    	sensorManager.registerListener(sensorListener, accelerometerSensor,
			SensorManager.SENSOR_DELAY_UI);
    }

    @Override
	protected void onDestroy() {
    	if (pinball != null)
    		pinball.onDestroy();
    	
    	unregisterReceiver( mReceiver );
    	unregisterReceiver( mNetworkReceiver );
    	
        super.onDestroy();
    }

    /**
     * Back is consumed while playing and exits only when the game is idle.
     */
    @Override
    public void onBackPressed() {
        // If to pause, then don't exit. If exit, then we will be killed.
        if (!pinball.onBackPressed()) {
        	super.onBackPressed();
        }
    }
}
