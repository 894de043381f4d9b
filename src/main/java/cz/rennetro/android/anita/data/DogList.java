package cz.rennetro.android.anita.data;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import cz.rennetro.android.anita.MainActivity;
import cz.rennetro.android.anita.SlidingTabsContentFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The dogs of the app, kept in the preferences as a JSON array of each dog's data.
 */
public class DogList {
	public static final String PREF_DOGS = "DOGS";

	private MainActivity mainActivity;
	private List<Dog> dogList = new ArrayList<Dog>();

	public DogList(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	/**
	 * The live list; callers add to it and remove from it directly.
	 */
	public List<Dog> getDogList() {
		return dogList;
	}

	public void load(SharedPreferences prefs) {
		dogList.clear();
		String[] jsons = new Gson().fromJson(prefs.getString(PREF_DOGS, "[]"), String[].class);
		if (jsons != null) {
			for (String json : jsons) {
				dogList.add(new Dog(mainActivity, json));
			}
		}
	}

	public void save(SharedPreferences prefs) {
		Gson gson = new Gson();
		List<String> jsons = new ArrayList<String>();
		for (Dog dog : new ArrayList<Dog>(dogList)) {
			// the route may be trimmed by a worker thread meanwhile
			synchronized (dog.getRoute()) {
				jsons.add(gson.toJson(dog.getData()));
			}
		}
		prefs.edit().putString(PREF_DOGS, gson.toJson(jsons)).commit();
	}

	public Dog findDogByNumber(String number) {
		for (Dog dog : dogList) {
			if (number != null && number.equals(dog.getGeodogNumber())) {
				return dog;
			}
		}
		return null;
	}

	public Dog findDogByName(String name) {
		for (Dog dog : dogList) {
			if (name != null && name.equals(dog.getDogName())) {
				return dog;
			}
		}
		return null;
	}

	/**
	 * Adds a dog that is not listed yet, tells the history page of the change and returns the dog.
	 */
	public Dog update(Dog dog) {
		int index = dogList.indexOf(dog);
		if (index < 0) {
			dogList.add(dog);
			index = dogList.size() - 1;
		}
		SlidingTabsContentFragment.notifyDogChanged(index);
		return dog;
	}

	/**
	 * Shows each active dog on the map.
	 */
	public void showDogs() {
		for (Dog dog : dogList) {
			if (dog.isActive()) {
				dog.showDog();
			}
		}
	}
}
