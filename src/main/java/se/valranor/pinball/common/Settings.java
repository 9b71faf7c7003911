/*
 * Stores three rendering options (light model, reflections, premium ball) in the app's shared
 * preferences and forwards them to the pinball library as "cfg:set" messages that carry the option
 * index and its value. setRenderer picks per-GPU default values, which getValue falls back on when
 * a key has never been stored, so it must run before any read of an unset key. applySettings
 * pushes every value at once. showSettings opens a dialog whose widgets store each change and send
 * it to the library immediately, and whose defaults button overwrites all stored values.
 */
package se.valranor.pinball.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

public class Settings {
	/**
	 * These constants are indexes into prefKeys and the default arrays, and also the first number
	 * in each "cfg:set" message, so their order must match those arrays.
	 */
	private static final int PROP_LIGHT_MODEL = 0;
	private static final int PROP_REFLECTIONS = 1;
	private static final int PROP_PREM_BALL = 2;
	
	private static final String[] prefKeys = {"PROP_LIGHT_MODEL", "PROP_REFLECTIONS", "PROP_PREM_BALL"};
	/**
	 * Each default array holds light model, reflections and premium ball in that order;
	 * reflections and premium ball count as on when above zero.
	 */
	private static final int[] genericDefaultVals = {2, 1, 0};
	private static final int[] adreno200DefaultVals = {1, 0, 0};
	private static final int[] sgx540DefaultVals = {2, 1, 1};
	private static final int[] maliDefaultVals = {3, 1, 1};

	/**
	 * Stays null until setRenderer runs, and getValue reads it for any key not yet in preferences.
	 */
	private int[] defaultVals = null;
	
	public void setRenderer(String renderer)
	{
		// Order of the tests matters: any renderer containing "SGX 540" wins, Mali needs the exact
		// string, and Adreno matches only "Adreno" or "Adreno 200" ignoring case, so "Adreno 205"
		// gets the generic defaults {2, 1, 0}.
		if (renderer.contains("SGX 540"))
			defaultVals = sgx540DefaultVals;
		else if (renderer.equals("Mali-400 MP"))
			defaultVals = maliDefaultVals;
		else if (renderer.equalsIgnoreCase("Adreno") || renderer.equalsIgnoreCase("Adreno 200"))
			defaultVals = adreno200DefaultVals;
		else 
			defaultVals = genericDefaultVals;
	}
	
	/** Pass settings to the pinball lib */
	public void applySettings(PinballLib pinballLib)
	{
		// Sends one message per key, indexes 0 to 2, each with the stored value or else the
		// renderer default.
		for (int i = 0; i < prefKeys.length; i++)
			pinballLib.writeMessage("cfg:set", new int[] { i, getValue(i) });
	}
	
	private Context context;
	public Settings (Context ctx)
	{
		context = ctx;
		// Preferences are opened once here and reused by every read and write.
		prefs = ctx.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	SharedPreferences prefs;
	private int getValue(int key)
	{
		// The fallback of 1 in getInt is never reached because contains is checked first; unset
		// keys take the renderer default instead.
		return prefs.contains(prefKeys[key]) ? prefs.getInt(prefKeys[key], 1) : defaultVals[key];
	}
	
	private void setValue(int key, int value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(prefKeys[key], value);
		// commit writes synchronously, so the value is stored before the callers send the matching
		// "cfg:set" message.
		editor.commit();
	}
	
	private void loadDefaults()
	{
		for (int i = 0; i < prefKeys.length; i++)
			setValue(i, defaultVals[i]);
		// Uses the library saved by showSettings; this runs only from the dialog's defaults
		// button, after that field has been set.
		applySettings(pinballLib);
	}
	
	/**
	 * Whenever a widget's state actually changes here, its listener fires and stores and sends the
	 * same value again.
	 */
	private void updateUI(Dialog dialog)
	{
		((CheckBox)dialog.findViewById(R.id.settings_reflections)).setChecked(getValue(PROP_REFLECTIONS) > 0);
		((CheckBox)dialog.findViewById(R.id.settings_premium_ball)).setChecked(getValue(PROP_PREM_BALL) > 0);
		((SeekBar)dialog.findViewById(R.id.settings_light_bar)).setProgress(getValue(PROP_LIGHT_MODEL));
	}
	
	private PinballLib pinballLib;
	public void showSettings(PinballLib pinballLib)
	{		
		// Kept in a field so that loadDefaults and the listeners, which run later, reach the same
		// library.
		this.pinballLib = pinballLib;
		final Dialog dialog = new Dialog(context, R.style.OverlayDialog);
		dialog.setContentView(R.layout.settings);
		
		CheckBox check;
		
		check = (CheckBox)dialog.findViewById(R.id.settings_reflections);
		// Each widget is set before its listener is attached, so the initial values are not
		// written back.
		check.setChecked(getValue(PROP_REFLECTIONS) > 0);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setValue(PROP_REFLECTIONS, isChecked ? 1 : 0);
				Settings.this.pinballLib.writeMessage("cfg:set", new int[] {PROP_REFLECTIONS, isChecked ? 1 : 0});
				
			}
		});
		
		check = ((CheckBox)dialog.findViewById(R.id.settings_premium_ball));
		check.setChecked(getValue(PROP_PREM_BALL) > 0);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setValue(PROP_PREM_BALL, isChecked ? 1 : 0);
				Settings.this.pinballLib.writeMessage("cfg:set", new int[] {PROP_PREM_BALL, isChecked ? 1 : 0});
				
			}
		});

		
		SeekBar bar = ((SeekBar)dialog.findViewById(R.id.settings_light_bar));
		// The seek bar position is the light model value itself, stored and sent unchanged.
		bar.setProgress(getValue(PROP_LIGHT_MODEL));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setValue(PROP_LIGHT_MODEL, progress);
				Settings.this.pinballLib.writeMessage("cfg:set", new int[] {PROP_LIGHT_MODEL, progress});
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		((Button)dialog.findViewById(R.id.settings_defaults)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadDefaults();
				// Defaults are stored and applied first, then the widgets are refreshed to show
				// them.
				updateUI(dialog);
			}
		});
		((Button)dialog.findViewById(R.id.settings_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.settings_ok).requestFocus();
		dialog.show();
	}
}
