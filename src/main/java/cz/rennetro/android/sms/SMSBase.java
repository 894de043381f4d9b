/*
 * Keeps three process-wide lists of phone numbers (listen, forward and clean) as static state
 * shared by every caller. Each list is created on first use by either its setter or its getter, so
 * neither ever returns null. Setters change the list and return a copy of it, and getters return a
 * copy.
 */
package cz.rennetro.android.sms;

import java.util.ArrayList;
import java.util.List;

public class SMSBase {
	private static List<String> listenNumbers = null;
	private static List<String> forwardNumbers = null;
	private static List<String> cleanNumbers = null;

	/**
	 * With reset false the numbers are appended and duplicates are kept, so an existing {A} plus
	 * {A,B} gives {A,A,B}. A null array only clears the list (with reset) or leaves it unchanged.
	 * The returned array is a new copy, so writing to it does not change the list; the two setters
	 * below work the same way.
	 */
	public static String[] setListenNumbers(String[] numbers, boolean reset) {
		if (listenNumbers == null)
			listenNumbers = new ArrayList<String>();

		if (reset)
			listenNumbers.clear();

		if (numbers != null)
			for (String n : numbers)
				listenNumbers.add(n);

		return listenNumbers.toArray(new String[0]);
	}

	public static String[] setForwardNumbers(String[] numbers, boolean reset) {
		if (forwardNumbers == null)
			forwardNumbers = new ArrayList<String>();

		if (reset)
			forwardNumbers.clear();

		if (numbers != null)
			for (String n : numbers)
				forwardNumbers.add(n);

		return forwardNumbers.toArray(new String[0]);
	}

	public static String[] setCleanNumbers(String[] numbers, boolean reset) {
		if (cleanNumbers == null)
			cleanNumbers = new ArrayList<String>();

		if (reset)
			cleanNumbers.clear();

		if (numbers != null)
			for (String n : numbers)
				cleanNumbers.add(n);

		return cleanNumbers.toArray(new String[0]);
	}

	public static String[] getListenNumbers() {
		if (listenNumbers == null)
			listenNumbers = new ArrayList<String>();

		return listenNumbers.toArray(new String[0]);
	}

	public static String[] getForwardNumbers() {
		if (forwardNumbers == null)
			forwardNumbers = new ArrayList<String>();

		return forwardNumbers.toArray(new String[0]);
	}

	public static String[] getCleanNumbers() {
		if (cleanNumbers == null)
			cleanNumbers = new ArrayList<String>();

		return cleanNumbers.toArray(new String[0]);
	}
}
