package cz.rennetro.android.anita.data;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cz.rennetro.android.sms.SMSBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings: master or slave, and the numbers of the masters and the slaves.
 */
public class Settings {
	public static final String PREF_MASTER = "SET_MASTER";
	public static final String PREF_MASTER_NUMBERS = "SET_MNUM";
	public static final String PREF_SLAVE_NUMBERS = "SET_SNUM";

	private boolean master = true;
	private String[] masterNumbers = new String[0];
	private String[] slaveNumbers = new String[0];
	private boolean prepared;

	public Settings() {
	}

	public void load(SharedPreferences prefs) {
		master = prefs.getBoolean(PREF_MASTER, true);
		setMasterNumbers(prefs.getString(PREF_MASTER_NUMBERS, ""));
		setSlaveNumbers(prefs.getString(PREF_SLAVE_NUMBERS, ""));
	}

	public void save(SharedPreferences prefs) {
		prefs.edit()
			.putBoolean(PREF_MASTER, master)
			.putString(PREF_MASTER_NUMBERS, TextUtils.join(",", masterNumbers))
			.putString(PREF_SLAVE_NUMBERS, TextUtils.join(",", slaveNumbers))
			.commit();
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public String[] getMasterNumbers() {
		return masterNumbers;
	}

	public String[] getSlaveNumbers() {
		return slaveNumbers;
	}

	/**
	 * The text of the settings field: numbers separated by commas and line breaks.
	 */
	public void setMasterNumbers(String numbers) {
		masterNumbers = parseNumbers(numbers);
	}

	public void setSlaveNumbers(String numbers) {
		slaveNumbers = parseNumbers(numbers);
	}

	private static String[] parseNumbers(String numbers) {
		List<String> list = new ArrayList<String>();
		if (numbers != null) {
			for (String number : numbers.split("[,\\n]")) {
				number = number.replaceAll("\\s", "");
				if (number.length() > 0) {
					list.add(number);
				}
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * The SMS layer listens to the dogs' collars; a master forwards to its slaves.
	 */
	public void apply(List<Dog> dogs) {
		List<String> listen = new ArrayList<String>();
		for (Dog dog : dogs) {
			if (dog.getGeodogNumber() != null && dog.getGeodogNumber().length() > 0) {
				listen.add(dog.getGeodogNumber());
			}
		}
		SMSBase.setListenNumbers(listen.toArray(new String[0]), true);
		SMSBase.setForwardNumbers(master ? slaveNumbers : null, true);
		prepared = true;
	}

	/**
	 * True once the numbers have been handed to the SMS layer.
	 */
	public boolean isPrepared() {
		return prepared;
	}
}
