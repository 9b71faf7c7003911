/*
 * Holds the device's local high scores as longs. update fills them from the int pairs the game
 * engine sends, and storeLocalToplist writes them to shared preferences under "toplist-local" as
 * decimals separated by spaces.
 */
package se.valranor.pinball.common;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalToplist {

	private long[] localToplist;
	private Context context;

	public LocalToplist(Context context) {
		this.context = context;
	}
	
	public void storeLocalToplist() {
		// Does nothing before the first update, or when that update had fewer than two ints, so
		// the value already stored is kept. For example, scores {100, 50} are stored as "100 50".
		if (localToplist != null && localToplist.length > 0) {
			// Store high score list locally.
			SharedPreferences settings = context.getSharedPreferences(Pinball.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < localToplist.length; ++i) {
				sb.append(String.valueOf(localToplist[i]));
				if (i != localToplist.length - 1)
					sb.append(' ');
			}
			editor.putString("toplist-local", sb.toString());
			editor.commit();
		}		
	}

	public void update(final int[] data) {
		int scores = data.length / 2;
		localToplist = new long[scores];
		for (int i = 0; i < scores; ++i) {
			// Each score arrives as a low and a high 32-bit half.
			long score = (((long)data[i*2+0]) & 0xFFFFFFFFL) | (((long)data[i*2+1]) << 32);
			localToplist[i] = score;
		}		
	}
}
