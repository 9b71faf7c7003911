/*
 * Parses stored lists of numbers into arrays of a fixed length.
 */
package se.valranor.pinball.lib;

public class Utils {
	/**
	 * Reads count longs from space-separated text such as "1200 800". Missing entries, and all of
	 * them for null text, are 0.
	 */
	public static long[] parseLongArray(String text, int count) {
		long[] values = new long[count];
		if (text != null) {
			// Trimming and splitting on runs of spaces turn " 7  8 " into 7 and 8. An empty string
			// gives one empty part, which the isEmpty check skips. Numbers past count are ignored,
			// and a non-number throws NumberFormatException.
			String[] parts = text.trim().split(" +");
			for (int i = 0; i < count && i < parts.length; i++)
				if (!parts[i].isEmpty())
					values[i] = Long.parseLong(parts[i]);
		}
		return values;
	}
}
