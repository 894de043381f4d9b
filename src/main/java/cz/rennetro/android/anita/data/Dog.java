/*
 * Holds one dog's stored state in a DogData record, built fresh or parsed from JSON with Gson, and
 * draws it on a Google map as a marker plus one polyline per step between consecutive route
 * positions. New positions enter through newPosition, which trims the history to maxPositions;
 * updateMap adds the marker and the newest step line, and newRouteLine trims the map down to
 * showPositions minus one lines. showRoute, hideRoute and cleanRoute each start a background
 * thread that queues map edits to the UI thread in batches, one batch at a time, coordinated by
 * the showHideSlot and runOnUiSlot counters. Active dogs can also send SMS commands to the stored
 * unit number.
 */
package cz.rennetro.android.anita.data;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import cz.rennetro.android.anita.AppEnv;
import cz.rennetro.android.anita.MainActivity;
import cz.rennetro.android.sms.SMSSender;

import java.util.ArrayList;
import java.util.List;

public class Dog  {
	public static final int MAX_SEARCH_RADIUS = 1000;
	public static final int MAX_STEP_COUNT = 999;
	/**
	 * Default for both maxPositions and showPositions in DogData.
	 */
	public static final int OPT_STEP_COUNT = 51;
	/**
	 * Each queued UI task adds or removes at most this many polylines; for example 120 lines are
	 * removed in five tasks (25, 25, 25, 25, 20).
	 */
	public static final int RUN_ON_UI_BATCH = 25;
	
	public static final float DEFAULT_DOG_HUE_COLOR = BitmapDescriptorFactory.HUE_RED;
	private MainActivity mainActivity;
	private DogData _data;
	/**
	 * Polylines currently on the map, with the oldest step at index 0; the list itself is the lock
	 * for changes made by UI tasks.
	 */
	private List<Polyline> _routeLines = new ArrayList<Polyline>();
	/**
	 * Count of show, hide or clean workers that have claimed the slot in waitForShowHideFinished
	 * and not yet released it at their end.
	 */
	private volatile int runShowHideThread = 0;
	/**
	 * Set by hideRoute and cleanRoute; it rejects a second hide or clean while one runs and makes
	 * showRoute stop before its next drawing batch.
	 */
	private Boolean forceStopShowing = false;
	/**
	 * The first counter is the number of threads waiting inside waitForUiRunFinished, and new
	 * workers start only while it is below 4; the second is the number of queued UI tasks not yet
	 * finished, which each task decrements at its end.
	 */
	private volatile int waitForRunOnUiFinishedCounter = 0, runOnUiCounter = 0;
	private final Object showHideSlot = new Object(), runOnUiSlot = new Object();
	/**
	 * Time the current UI task was queued, used to scale the polling sleep in
	 * waitForUiRunFinished.
	 */
	private long runOnUiTime;
	
	/**
	 * A null record is replaced by defaults and a null route by an empty list, so later code never
	 * has to check the route list for null.
	 */
	public Dog(MainActivity mainActivity, DogData data) {
		this.mainActivity = mainActivity;
		this._data = data;
		if (_data == null) {
			_data = new DogData();
		}
		if (_data.routeTimePositions == null) {
			_data.routeTimePositions = new ArrayList<RouteTimePosition>();
		}
	}
	
	public Dog(MainActivity mainActivity, String json) {
		this.mainActivity = mainActivity;
		Gson gson = new Gson();
		// A null Gson result or a JSON record without a route gets the same fallbacks as the
		// DogData constructor.
		this._data = gson.fromJson(json, DogData.class);
		if (_data == null) {
			_data = new DogData();
		}
		if (_data.routeTimePositions == null) {
			_data.routeTimePositions = new ArrayList<RouteTimePosition>();
		}
	}

	public Dog(MainActivity mainActivity, String dogName, String geodogNumber, float huecolor) {
		this.mainActivity = mainActivity;
		this._data = new DogData();
		this._data.dogName = dogName;
		this._data.geodogNumber = geodogNumber;
		this._data.huecolor = huecolor;
		// DogData leaves the route list null, so it is created here.
		this._data.routeTimePositions = new ArrayList<RouteTimePosition>();
	}

	public Dog(MainActivity mainActivity) {
		this(mainActivity, null, null);
	}

	public Dog(MainActivity mainActivity, String dogName, String geodogNumber) {
		this(mainActivity, dogName, geodogNumber, DEFAULT_DOG_HUE_COLOR);
	}
	
	public DogData getData() {
		return _data;
	}
	
	public String getDogName() {
		return _data.dogName;
	}
	
	public void setDogName(String dogName) {
		_data.dogName = dogName;
	}
	
	public String getGeodogNumber() {
		return _data.geodogNumber;
	}
	
	public void setGeodogNumber(String geodogNumber) {
		_data.geodogNumber = geodogNumber;
	}
	
	public float getHueColor() {
		return _data.huecolor;
	}
	
	public void setHueColor(float color) {
		_data.huecolor = color;
	}
	
	/**
	 * Full saturation and value with opaque alpha; for example hue 0 gives 0xFFFF0000.
	 */
	public int getARGBColor() {
		return Color.HSVToColor(new float[] {_data.huecolor, 1, 1});
	}
	
	public long getTimestamp() {
		return _data.time;
	}
	
	public LatLng getLatLng() {
		// lat and lng are boxed and start as null, so this stays null until setPosition has run.
		if (_data.lat == null || _data.lng == null) {
			return null;
		}
		return new LatLng(_data.lat, _data.lng);
	}
	
	/**
	 * position must not be null, since both coordinates are read from it.
	 */
	public void setPosition(long time, LatLng position) {
		_data.time = time;
		_data.lat = position.latitude;
		_data.lng = position.longitude;
	}

	public boolean isActive() {
		return _data.active;
	}

	public void setActive(boolean active) {
		_data.active = active;
		// The route is redrawn or removed before the activity is notified.
		if (_data.active) {
			showDog(); 
		} else {
			hideDog();
		}
		mainActivity.acceptSimulation(this);
	}

	public Boolean isTracked() {
		return _data.tracked;
	}
	
	public void setTracked(Boolean tracked) {
		_data.tracked = tracked;
	}

	public long getLastStatusTime() {
		return _data.lastStatusTime;
	}
	
	public void setLastStatusTime(long lastStatusTime) {
		_data.lastStatusTime = lastStatusTime;
	}
	
	public Boolean getEco() {
		return _data.eco;
	}

	public void setEco(Boolean eco) {
		_data.eco = eco;
	}

	public Integer getBattery() {
		return _data.battery;
	}

	public void setBattery(int battery) {
		_data.battery = battery;
	}

	public int getSearchRadius() {
		return _data.searchRadius;
	}
	
	public void setSearchRadius(int searchRadius) {
		_data.searchRadius = searchRadius;
	}
	
	public int getMaxPositions() {
		return _data.maxPositions;
	}
	
	public void setMaxPositions(int maxPositions) {
		_data.maxPositions = maxPositions;
		// Clamped to at least 1, and showPositions is lowered to stay within it; for example max
		// 10 with show 51 leaves show at 10.
		if (_data.maxPositions < 1) {
			_data.maxPositions = 1;
		}
		if (_data.showPositions > _data.maxPositions) {
			_data.showPositions = _data.maxPositions;
		}
	}
	
	public int getShowPositions() {
		return _data.showPositions;
	}
	
	public void setShowPositions(int showPositions) {
		// Clamped to the range 1 to maxPositions; for example 0 becomes 1 and 80 with max 51
		// becomes 51.
		_data.showPositions = showPositions;
		if (_data.showPositions < 1) {
			_data.showPositions = 1;
		}
		if (_data.showPositions > _data.maxPositions) {
			_data.showPositions = _data.maxPositions;
		}
	}
	
	public List<RouteTimePosition> getRoute() {
		return _data.routeTimePositions;
	}
	
	public LatLng getPosition() {
		return getLatLng();
	}
	
	private boolean readingSMSStarted;
	public boolean isReadingSMSStarted() {
		return readingSMSStarted;
	}
	
	public void setReadingSMSStarted(boolean readingSMSStarted) {
		this.readingSMSStarted = readingSMSStarted;
	}
	
	private boolean simulationActive;
	public boolean isSimulationActive() {
		// A simulation counts only while the dog itself is also active.
		return _data.active && simulationActive;
	}
	
	public void setSimulationActive(boolean active) {
		simulationActive = active;
		mainActivity.acceptSimulation(this);
	}
	
	public MarkerOptions getMarkerOptions() {
		return new MarkerOptions()
		.position(getPosition()).title(getDogName())
		.icon(BitmapDescriptorFactory.defaultMarker(getHueColor()));
	}

	public void newPosition(long time, LatLng pos) {
		// The first position after SMS reading started wipes the old history. An exact repeat of
		// the last coordinate is ignored so no zero-length step is stored. Afterwards the oldest
		// entries are dropped until the size is at most maxPositions; with max 51 the 52nd entry
		// pushes out index 0.
		synchronized (_data.routeTimePositions) {
			if (isReadingSMSStarted()) {
				_data.routeTimePositions.clear();
				setReadingSMSStarted(false);
			}
			LatLng lastPos = null;
			if (_data.routeTimePositions.size() > 0) {
				lastPos = _data.routeTimePositions.get(_data.routeTimePositions.size() - 1).position;
			}
			if (lastPos == null || lastPos.latitude != pos.latitude || lastPos.longitude != pos.longitude) {
				RouteTimePosition rpos = new RouteTimePosition();
				rpos.timestamp = time; 
				rpos.position = pos;
				_data.routeTimePositions.add(rpos);
				while (_data.routeTimePositions.size() > getMaxPositions()) {
					// Re-entrant on the lock already held by the outer block.
					synchronized (_data.routeTimePositions) {
						if (_data.routeTimePositions.size() > getMaxPositions()) {
							_data.routeTimePositions.remove(0);
						}
					}
				}				
			}
		}
	}
	
	public void newRouteLine(Polyline polyLine) {
		newRouteLine(polyLine, null);
	}
	
	public void newRouteLine(Polyline polyLine, Integer position) {
		// Lines are inserted at the given index or appended, then a worker trims from the oldest
		// end until at most showPositions minus one remain, since N positions give N minus one
		// steps; with 51 shown positions 50 lines stay.
		synchronized (_routeLines) {
			if (position != null) {
				_routeLines.add(position, polyLine);
			} else {
				_routeLines.add(polyLine);
			}
			// With four or more threads waiting for the UI, no trim worker starts and the extra
			// line stays until a later call trims it.
			if (waitForRunOnUiFinishedCounter < 4) {
				Thread t = new Thread() {
					public void run() {
						if (mainActivity == null) {
							return;
						}
						while (_routeLines.size() > getShowPositions() -1) {
							waitForUiRunFinished("newRouteLine - clean unnecessary lines");
							synchronized (mainActivity) {
								if (mainActivity == null) {
									return;
								}
								mainActivity.runOnUiThread(new Runnable() {
									public void run() {
										synchronized (_routeLines) {
											// The batch is the smaller of 25 and the excess; for
											// example 60 lines with showPositions 51 keeps 50 and
											// removes 10 in one task.
											for (int i = Math.min(RUN_ON_UI_BATCH, _routeLines.size() - getShowPositions() + 1); i > 0; i--) {
												if (_routeLines.size() > getShowPositions() -1) {
													_routeLines.get(0).remove();
													_routeLines.remove(0);
												}
											}
										}
										// Releases the next thread waiting in
										// waitForUiRunFinished.
										runOnUiCounter--;
									}
								});
							}
						}
					};
				};
				try {
					t.start();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	/**
	 * Builds the segment from position minus one to position; position 0 or any index at or past
	 * the route size gives null.
	 */
	public PolylineOptions getStep(int position) {
		synchronized (_data.routeTimePositions) {
			if (position > 0 && position < _data.routeTimePositions.size()) {
				return new PolylineOptions()
				.add(_data.routeTimePositions.get(position - 1).position)
				.add(_data.routeTimePositions.get(position).position)
				.color(getARGBColor()).width(2.5f);
			} else {
				return null;
			}
		}
	}
	
	public int getLineCount() {
		return _routeLines.size();
	}
	
	/**
	 * One entry per step, so four positions give three lines.
	 */
	public List<PolylineOptions> getStepList() {
		List<PolylineOptions> polylineList = new ArrayList<PolylineOptions>();
		synchronized (_data.routeTimePositions) {
			for (int i = 1; i < _data.routeTimePositions.size(); i++) {
				polylineList.add(getStep(i));
			}
		}
		return polylineList;
	}
	
	public Polyline getRouteLine(int position) {
		// Null once position reaches the current line count.
		if (position < getLineCount()) {
			return _routeLines.get(position);
		}
		return null;
	}
	
	private Marker _lastMarker;
	
	/**
	 * Vykreslení doga na mapu. Vykreslit doga znamená addnout poslední marker na mapu 
	 * a také addnout poslední polyline na mapu v případě, že máme alespoň dvě pozice doga.
	 * Tato metoda by se měla volat, když přidáme na mapu novou pozici doga.
	 * @param theMap		mapa, na kterou vykreslujeme dogu
	 */
	public void updateMap(GoogleMap theMap) {
		synchronized (this) {
			// A visible marker already at the current position means nothing changed, so no
			// duplicate marker or line is added.
			boolean drawNewMarker = true;
			if (_lastMarker != null && _lastMarker.getPosition().equals(getPosition()) && _lastMarker.isVisible()) {
				drawNewMarker = false;
			}
			if (drawNewMarker) {
				if (_lastMarker != null) {
					_lastMarker.remove();
					_lastMarker = null;
				}
				// Records the current position into the history; a repeat is ignored there, so the
				// step drawn below always ends at the newest entry.
				newPosition(getTimestamp(), getPosition());
				_lastMarker = theMap.addMarker(getMarkerOptions());
				_lastMarker.setDraggable(isSimulationActive());
				synchronized (_data.routeTimePositions) {
					if (_data.routeTimePositions.size() > 1) {
						// Index size minus one is the step ending at the newest position.
						Polyline pl = theMap.addPolyline(getStep(_data.routeTimePositions.size() -1));
						newRouteLine(pl);
					}
				}
			}
		}
	}	

	/**
	 * Zobrazení doga
	 */
	public void showDog() {
		showRoute();
	}
	
	/** 
	 * Skrytí doga
	 */
	public void hideDog() {
		hideRoute();
	}
	
	/**
	 * Polls every 250 ms while holding showHideSlot until no worker holds the slot, then claims
	 * it; holding the lock while sleeping lets only one waiter claim it, and the caller must
	 * decrement runShowHideThread when done.
	 */
	private void waitForShowHideFinished() {
		synchronized (showHideSlot) {
			while (runShowHideThread > 0) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}			
			runShowHideThread++;
		}
	}
	
	/**
	 * Blocks until no UI task is outstanding, then claims one and stamps the time; the caller must
	 * queue exactly one runOnUiThread task that decrements runOnUiCounter. The sleep is five times
	 * the age of the current task, at least 100 ms: 40 ms elapsed sleeps 200 ms, and 10 ms sleeps
	 * 100 ms.
	 */
	private void waitForUiRunFinished(String source) {
		synchronized (this) {
			waitForRunOnUiFinishedCounter++;
		}
		synchronized (runOnUiSlot) {
			while (runOnUiCounter > 0) {
				long waitTime = 5*(System.currentTimeMillis() - runOnUiTime); 
				try {
					Thread.sleep(Math.max(waitTime, 100));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			runOnUiCounter++;
			runOnUiTime = System.currentTimeMillis();
		}
		synchronized (this) {
			waitForRunOnUiFinishedCounter--;
		}
	}
	
	public void showRoute() {
		// Returns quietly when there is no activity or map. The worker removes all lines, re-adds
		// the marker if a position is known and the dog is active, waits for the map to load and
		// finish its bounds, then redraws the newest steps first.
		if (mainActivity == null) {
			return;
		}
		final GoogleMap theMap = MainActivity.getMap();
		if (theMap == null) {
			return;
		}
		if (waitForRunOnUiFinishedCounter < 4) {
			Thread t = new Thread() {
				public void run() {
					waitForShowHideFinished();
					
					while (_routeLines.size() > 0) {
						// odstranime cary
						waitForUiRunFinished("showRoute - remove all lines");
						synchronized (mainActivity) {
							if (mainActivity == null) {
								return;
							}
							mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									synchronized (_routeLines) {
										for (int i = RUN_ON_UI_BATCH; i > 0; i--) {
											if (_routeLines.size() > 0) {
												_routeLines.get(0).remove();
												_routeLines.remove(0);
											}
										}
									}
									runOnUiCounter--;
								}
							});
						}
					}
					if (getMarkerOptions() != null && getMarkerOptions().getPosition() != null && _data.active) {
						// pridame marker
						waitForUiRunFinished("showRoute - show marker");
						synchronized (mainActivity) {
							if (mainActivity == null) {
								return;
							}
							mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									if (_lastMarker != null) {
										_lastMarker.remove();
										_lastMarker = null;
									}
									_lastMarker = theMap.addMarker(getMarkerOptions());
									_lastMarker.setDraggable(isSimulationActive());
									runOnUiCounter--;
								}
							});
						}
					}
					
					// Polls every 250 ms until the activity reports the map loaded and its bounds
					// finished.
					while (mainActivity == null || !mainActivity.isMapLoaded() || !mainActivity.areBoundsFinished()) {
						if (mainActivity == null) {
							return;
						}
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// pridame cary
					int startIndex = Math.max(0, _data.routeTimePositions.size() - getShowPositions());
					// With 60 positions and showPositions 51, startIndex is 9 and initialCount 51;
					// i takes 60, 35 and 10 with batches 25, 25 and 1. Index 60 returns null from
					// getStep, so 50 lines are drawn.
					int count = 0, initialCount = _data.routeTimePositions.size() - startIndex;
					for (int i = _data.routeTimePositions.size(); i > startIndex; i-=RUN_ON_UI_BATCH) {
						// Set by hideRoute or cleanRoute; stops drawing before the next batch.
						if (forceStopShowing) {
							break;
						}
						// Waits while the activity reports an animation running before queuing the
						// next batch.
						while (mainActivity == null || mainActivity.animRunning()) {
							if (mainActivity == null) {
								return;
							}
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						waitForUiRunFinished("showRoute - draw lines");
						final int index = i;
						final int batch = Math.min(RUN_ON_UI_BATCH, initialCount - count);
						count += batch;
						synchronized (mainActivity) {
							if (mainActivity == null) {
								return;
							}
							mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									for (int i = 0; i < batch; i++) {
										PolylineOptions plo = getStep(index - i);
										if (plo != null) {
											Polyline pl = theMap.addPolyline(plo);
											// Drawing runs newest first, so each line goes to the
											// front to keep the oldest at index 0; this also
											// starts a trim worker.
											newRouteLine(pl, 0);
										}
									}
									runOnUiCounter--;
								}
							});
						}
					}
					// Frees the slot for the next show, hide or clean worker.
					runShowHideThread--;
				};
			};
			try {
				t.start();
			} catch (Exception ex) {
			}
		}
	}
	
	/** 
	 * Doga už nebudeme zobrazovat na mapě. Tato metoda by se měla volat z GUI threadu.
	 * Starat se o paralelní vykreslování a jeho případné ukončení by se měla class Dog sama.
	 */
	public void hideRoute() {
		// Returns at once while a hide or clean is still in progress; the worker clears the flag
		// at its end, or this call does when no worker starts.
		synchronized (forceStopShowing) {
			if (forceStopShowing) {
				return;
			}
			forceStopShowing = true;
		}
		// The worker removes the marker first, then the lines in batches, and only then clears
		// forceStopShowing and its slot.
		if (waitForRunOnUiFinishedCounter < 4) {
			Thread t = new Thread() {
				public void run() {
					waitForShowHideFinished();
					
					waitForUiRunFinished("hideRoute - hide marker");
					synchronized (mainActivity) {
						if (mainActivity == null) {
							return;
						}
						mainActivity.runOnUiThread(new Runnable() {
							public void run() {
								if (_lastMarker != null) {
									_lastMarker.remove();
									_lastMarker = null;
								}
								runOnUiCounter--;
							}
						});
					}
					
					while (_routeLines.size() > 0) {
						// po odstraneni markeru odstranujeme linie
						waitForUiRunFinished("hideRoute - remove lines");
						synchronized (mainActivity) {
							if (mainActivity == null) {
								return;
							}
							mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									synchronized (_routeLines) {
										for (int i = RUN_ON_UI_BATCH; i > 0; i--) {
											if (_routeLines.size() > 0) {
												Polyline pl = _routeLines.get(0);
												pl.remove();
												_routeLines.remove(0);
											}
										}
									}
									runOnUiCounter--;
								}
							});
						}
					}
					
					forceStopShowing = false;
					runShowHideThread--;
				}
			};
			try {
				t.start();
			} catch (Exception ex) {
			}
		} else {
			// No worker starts, so the flag is cleared here to allow later calls.
			forceStopShowing = false;
		}
	}	
	
	/**
	 * Vymazání vykreslené trasy na mapě. Nechá viditelný pouze poslední marker (poslední pozici doga).
	 */
	public void cleanRoute() {
		// Uses the same guard as hideRoute, so a clean is ignored while a hide or clean is
		// running.
		synchronized (forceStopShowing) {
			if (forceStopShowing) {
				return;
			}
			forceStopShowing = true;
		}
		if (waitForRunOnUiFinishedCounter < 4) {
			Thread t = new Thread() {
				public void run() {
					waitForShowHideFinished();
					
					// odstranime jen cary, marker necham viditelny pro vidinu posledni pozice doga 
					while (_routeLines.size() > 0) {
						// odstranime cary
						waitForUiRunFinished("cleanRoute - remove lines");
						synchronized (mainActivity) {
							if (mainActivity == null) {
								return;
							}
							mainActivity.runOnUiThread(new Runnable() {
								public void run() {
									synchronized (_routeLines) {
										for (int i = RUN_ON_UI_BATCH; i > 0; i--) {
											if (_routeLines.size() > 0) {
												_routeLines.get(0).remove();
												_routeLines.remove(0);
											}
										}
									}
									runOnUiCounter--;
								}
							});
						}
					}
					// Shrinks the history to its last entry so the next step starts from the
					// current position, matching the marker that stays visible.
					while (_data.routeTimePositions.size() > 1) {
						// ubereme seznam pozic az na posledni
						synchronized (_data.routeTimePositions) {
							if (_data.routeTimePositions.size() > 1) {
								_data.routeTimePositions.remove(0);
							}
						}
					}
					
					forceStopShowing = false;
					runShowHideThread--;
				}
			};
			try {
				t.start();
			} catch (Exception ex) {
			}
		} else {
			// No worker starts, so the flag is cleared here to allow later calls.
			forceStopShowing = false;
		}
	}	
	
	/**
	 * Zažádání o nový report pozice doga na geodog přes SMS "position"
	 */
	public void sendPositionRequest() {
		// Sent only for an active dog, to the stored unit number.
		if (isActive()) {
			SMSSender.sendSMS(mainActivity, getGeodogNumber(), AppEnv.S_POSITION);
		}
	}
	
	/**
	 * Zažádání o zjištění informací o geodogu přes SMS "status" 
	 * SMS odeslaná voláním této metody by měla mít odpověd s informacemi o baterce 
	 * a řízení doga pomocí ECO.
	 */
	public void sendStatusRequest() {
		if (isActive()) {
			SMSSender.sendSMS(mainActivity, getGeodogNumber(), AppEnv.X_STATUS);
		} 
	}

	/**
	 * Zapnutí rádiového vysílání pozic ze strany geodoga, ve zprávě se posílá poloměr vyhledávání.
	 */
	public void sendSearchOnRequest() {
		if (isActive()) {
			// The search radius is filled into the command template.
			SMSSender.sendSMS(mainActivity, getGeodogNumber(), String.format(AppEnv.S_SEARCH_ON_DIST, _data.searchRadius));
		} 
	}		
	
	/**
	 * Vypnutí rádiového vysílání pozic ze strany geodoga
	 */
	public void sendSearchOffRequest() {
		if (isActive()) {
			SMSSender.sendSMS(mainActivity, getGeodogNumber(), AppEnv.S_SEARCH_OFF);
		}
	}	
	
	/**
	 * Přepnutí ECO režimu 
	 */
	public void sendEco() {
		if (isActive()) {
			// Sends the off command only when eco is known to be true; a null or false value sends
			// the on command.
			SMSSender.sendSMS(mainActivity, getGeodogNumber(), (getEco() != null && getEco().booleanValue() ? AppEnv.E_ECO_MODE_OFF : AppEnv.E_ECO_MODE_ON));
		}
	}
	
	/**
	 * Stored dog state: active starts true, the search radius at 50 and both position limits at
	 * OPT_STEP_COUNT.
	 */
	public class DogData {
		private boolean active = true;
		private String dogName;
		private String geodogNumber;
		private float huecolor;
		private List<RouteTimePosition> routeTimePositions;

		private Double lat;
		private Double lng;
		private long time;
		private Boolean tracked;

		public Integer battery;
		public Boolean eco;
		public long lastStatusTime;
		private int searchRadius = 50; // Defaultni polomer pro reporty na rádiu je 50m
		private int maxPositions = OPT_STEP_COUNT; // Defaultni pocet pozic, ktere drzime v pameti.
		private int showPositions = OPT_STEP_COUNT; // Defaultni pocet pozic, ktere chceme zobrazit na obrazovce

	}
	
	/**
	 * One history entry: a map position and the time passed in with it.
	 */
	public class RouteTimePosition {
		public LatLng position;
		public long timestamp;
		
	}
}
