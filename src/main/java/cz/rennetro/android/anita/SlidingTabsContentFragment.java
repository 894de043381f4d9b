/*
 * Builds and refreshes the four tab pages of the app (dog list, dog edit form, a dog's route
 * history and the master/slave mode settings), plus a plain page that only prints its title and
 * colours. onCreateView picks a layout by page index, and onViewCreated registers the view with
 * SlidingTabsFragment and stores its widgets in static fields, so the static updateView can later
 * redraw any page from the activity's dog list and settings. All state is static: the activity
 * reference, the selected dog shared by the edit and history pages, the last page drawn and the
 * cached phone-number texts. A page must have gone through onViewCreated before updateView can
 * fill it, because each branch reads the widgets cached there. Layout-change listeners and the
 * reformat methods hide headers and selectors in collapsed mode, and the save buttons write edits
 * back, persist them and redraw.
 */
package cz.rennetro.android.anita;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;

import cz.rennetro.android.anita.data.Dog;
import cz.rennetro.android.anita.data.Dog.RouteTimePosition;
import cz.rennetro.android.anita.data.DogList;
import cz.rennetro.android.anita.data.Settings;
import cz.rennetro.android.gcm.GcmUtils;
import cz.rennetro.android.sms.SMSBase;
import cz.rennetro.android.sms.SMSSender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper fragment used to display the content of a single tab page.
 */
public class SlidingTabsContentFragment extends Fragment {

	/**
	 * Bundle keys read back in onCreateView and onViewCreated; an absent key makes Bundle.getInt
	 * return 0.
	 */
	private static final String KEY_TITLE = "title";
	private static final String KEY_INDICATOR_COLOR = "indicator_color";
	private static final String KEY_DIVIDER_COLOR = "divider_color";
	private static final String KEY_INDEX = "index";
	/**
	 * Tag put on a view once a layout-change listener has been added to it, so repeated updateView
	 * calls add the listener only once; it replaces any other tag on that view.
	 */
	private static final String ONLCL = "onlcl";
	
	/**
	 * Text of the master and slave number fields kept outside the views, so edits and picked
	 * contacts survive a redraw or a recreated view; updateView writes them back into the fields.
	 */
	private static String numbersMasterStr;
	private static String numbersSlaveStr;

	/**
	 * Set in onCreateView and used by every static method for resources, dialogs, the dog list and
	 * settings; static methods called before any page view is created find it null.
	 */
	private static MainActivity mainActivity;
	
	/**
	 * Index into the dog list shared by the edit and history pages, so a dog chosen on one page is
	 * shown on the other; a value equal to the list size means the extra "add new dog" entry, and
	 * -1 is left after the last dog is deleted.
	 */
	private static int selectedDogIndex;
	/**
	 * Page most recently drawn by updateView, or -1 before the first draw; it limits the first
	 * draw in onViewCreated and lets reformatting and mode resets run only when the page changes.
	 */
	private static int lastSelectedViewIndex = -1;
	
	/**
	 * Shared by the max-steps and show-steps fields; it only warns and does not change the text,
	 * since clamping happens in saveDogDetail.
	 */
	private static OnEditorActionListener stepsDoneListener = new OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE ||
				actionId == EditorInfo.IME_ACTION_NEXT) {
		        // The literal text "null" is removed before parsing; text that is still not a
		        // number leaves ival at 0, so only the length test can raise the warning for it.
		        String val = v.getText().toString().replace("null", "");
		        int ival = 0;
				try {
					ival = Integer.parseInt(val);
				} catch (NumberFormatException e) { }
		        // Warns when the entry is longer than three characters or above
		        // Dog.OPT_STEP_COUNT; for example "1200" fails the length test whatever the
		        // constant is.
		        if(val.length() > "999".length() || ival > Dog.OPT_STEP_COUNT) {
		        	new AlertDialog.Builder(mainActivity)
		        	.setTitle(mainActivity.getString(R.string.notice))
		        	.setMessage(String.format(mainActivity.getString(R.string.too_much_steps_msg), Dog.OPT_STEP_COUNT))
		        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        	    public void onClick(DialogInterface dialog, int which) {
		        	    }
		        	})
		        	.create()
		        	.show();
		        }
		    }
		    // Returning false leaves the Done/Next action to the default handling, so focus moves
		    // or the keyboard closes as usual even after the warning.
		    return false;
		}
	};

	/**
	 * Reacts only to changes of top or bottom, because reformatDogList compares heights; a purely
	 * horizontal change does nothing.
	 */
	private static OnLayoutChangeListener dogListOnLayoutChangeListener = new OnLayoutChangeListener() {
		
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (top != oldTop || bottom != oldBottom) {
				reformatDogList();
			}
		}
	};

	/**
	 * Same vertical-change check as for the dog list, redoing the history page's collapsed-mode
	 * visibility.
	 */
	private static OnLayoutChangeListener posListOnLayoutChangeListener = new OnLayoutChangeListener() {
		
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (top != oldTop || bottom != oldBottom) {
				reformatDogHistory();
			}
		}
	};

	/**
	 * Attached to the whole edit page view rather than a list, so any change in the page's height
	 * reapplies the selector visibility.
	 */
	private static OnLayoutChangeListener dogDetailOnLayoutChangeListener = new OnLayoutChangeListener() {
		
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (top != oldTop || bottom != oldBottom) {
				reformatDogDetail();
			}
		}
	};

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given page number.
	 */
	public static SlidingTabsContentFragment newInstance(int index, CharSequence title, Integer indicatorColor, Integer dividerColor) {
		// Title and colours are stored only when given; the layout pages ignore them, and the
		// plain page then shows 0 for a missing colour.
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_INDEX, index);
		if(title != null) {
			bundle.putCharSequence(KEY_TITLE, title);
		}
		if(indicatorColor != null) {
			bundle.putInt(KEY_INDICATOR_COLOR, indicatorColor);
		}
		if(dividerColor != null) {
			bundle.putInt(KEY_DIVIDER_COLOR, dividerColor);
		}
		SlidingTabsContentFragment fragment = new SlidingTabsContentFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View returnView = null;

		// Refreshed from every page's view, so the static methods always use the activity that
		// last created a page.
		mainActivity = (MainActivity)this.getActivity();
		
		Settings settings = mainActivity.settings();
		if (settings != null) {
			// Arrays.toString yields "[a, b]" for an array and "null" for a null array or element;
			// stripping brackets and "null" turns {"123","456"} into "123, 456" and a null array
			// into "". This runs for every page's view, replacing any unsaved text in the cached
			// strings.
			numbersMasterStr = Arrays.toString(settings.getMasterNumbers()).replace("[", "").replace("]", "").replace("null", "");
			numbersSlaveStr = Arrays.toString(settings.getSlaveNumbers()).replace("[", "").replace("]", "").replace("null", "");
		}

		Bundle args = getArguments();
		if(args != null) {
			int index = args.getInt(KEY_INDEX);
			// Four indices get their own layout; any other index, or a fragment built without
			// arguments, gets the plain page.
			if(index == MainActivity.PAGE_DOG_LIST) {
				returnView = inflater.inflate(R.layout.layout_dog_list, container, false);
			} else if(index == MainActivity.PAGE_DOG_DETAIL) {
				returnView = inflater.inflate(R.layout.layout_dog_edit, container, false);
			} else if(index == MainActivity.PAGE_DOG_HISTORY) {
				returnView = inflater.inflate(R.layout.layout_dog_history, container, false);
			} else if(index == MainActivity.PAGE_SETTINGS) {
				returnView = inflater.inflate(R.layout.layout_mode, container, false);
			} else {
				returnView = inflater.inflate(R.layout.pager_item, container, false);
			}
		} else {
			returnView = inflater.inflate(R.layout.pager_item, container, false);
		}
		
		return returnView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Bundle args = getArguments();
		if(args != null) {
			int index = args.getInt(KEY_INDEX);
			// Registered first so updateView, which looks the view up through
			// SlidingTabsFragment.getView, can find this page.
			SlidingTabsFragment.setView(index, view);
			
			if(index == MainActivity.PAGE_DOG_LIST) {
				// Each branch caches only the widgets of its own layout; fields of other pages
				// keep references from their last creation or stay null.
				addNewDogLayout = (LinearLayout)view.findViewById(R.id.new_dog_layout);
				dogListViewLayout = (LinearLayout)view.findViewById(R.id.dog_list_layout);
				dogListHead = (LinearLayout)view.findViewById(R.id.dog_head);
				dogListView = (ListView)view.findViewById(R.id.dog_list);
			} else if(index == MainActivity.PAGE_DOG_HISTORY) {
				selectDogHistory = (Spinner)view.findViewById(R.id.dog_select);
				posSelectViewLayout = (LinearLayout)view.findViewById(R.id.dog_select_layout);
				posListViewLayout = (LinearLayout)view.findViewById(R.id.position_list_layout);
				posListHead = (LinearLayout)view.findViewById(R.id.position_head);
				posListView = (ListView)view.findViewById(R.id.position_list);
			} else if(index == MainActivity.PAGE_DOG_DETAIL) {
				selectDogDetail = (Spinner)view.findViewById(R.id.dog_select);
				detSelectViewLayout = (LinearLayout)view.findViewById(R.id.dog_select_layout);
				dogName = (EditText)view.findViewById(R.id.dog_name);
				geodogNumber = (EditText)view.findViewById(R.id.geodog_number);
				searchRadius = (EditText)view.findViewById(R.id.search_radius);
				maxSteps = (EditText)view.findViewById(R.id.max_steps);
				showSteps = (EditText)view.findViewById(R.id.show_steps);
				colorShow = (TextView)view.findViewById(R.id.dog_color_show);
				colorNumber = (TextView)view.findViewById(R.id.dog_color_number);
				colorSeek = (SeekBar)view.findViewById(R.id.dog_color_seek);
				colorDec = (Button)view.findViewById(R.id.dog_color_dec);
				colorInc = (Button)view.findViewById(R.id.dog_color_inc);
				toggleActive = (ToggleButton)view.findViewById(R.id.dog_active);
				toggleSimulation = (ToggleButton)view.findViewById(R.id.geodog_simulation);
				statusContainer = (LinearLayout)view.findViewById(R.id.status);
				statusTime = (TextView)view.findViewById(R.id.status_time);
				statusBatt = (TextView)view.findViewById(R.id.status_batt);
				statusEco = (TextView)view.findViewById(R.id.status_eco);
				btnTurnEco = (Button)view.findViewById(R.id.turn_eco);
			} else if(index == MainActivity.PAGE_SETTINGS) {
				toggleMode = (ToggleButton)view.findViewById(R.id.toggle_mode);
				layoutMaster = (LinearLayout)view.findViewById(R.id.layout_master);
				layoutSlave = (LinearLayout)view.findViewById(R.id.layout_slave);
				numbersMaster = (EditText)view.findViewById(R.id.numbers_master);
				numbersSlave = (EditText)view.findViewById(R.id.numbers_slave);
				
				// beforeTextChanged stores the old text and afterTextChanged compares against it:
				// a real change is copied into numbersMasterStr, while an edit that leaves the
				// text as it was puts a differing non-empty cached text back. That setText runs
				// the watcher again, and since the text now differs from the stored old text it is
				// copied into the cache, which already holds the same value, so the loop stops.
				numbersMaster.addTextChangedListener(new TextWatcher() {
					String ori;

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						ori = s.toString().replace("null", "");
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if(!s.toString().replace("null", "").equals(ori)) {
							numbersMasterStr = s.toString().replace("null", "");
						} else {
							if(numbersMasterStr != null && numbersMasterStr.length() > 0 &&
									!numbersMasterStr.equals(s.toString().replace("null", ""))) {
								numbersMaster.setText(numbersMasterStr);
							}
						}
					}});

				// Same before/after logic as the master field, kept in numbersSlaveStr.
				numbersSlave.addTextChangedListener(new TextWatcher() {
					String ori;

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						ori = s.toString().replace("null", "");
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if(!s.toString().replace("null", "").equals(ori)) {
							numbersSlaveStr = s.toString().replace("null", "");
						} else {
							if(numbersSlaveStr != null && numbersSlaveStr.length() > 0 &&
									!numbersSlaveStr.equals(s.toString().replace("null", ""))) {
								numbersSlave.setText(numbersSlaveStr);
							}
						}
					}});
				
				smsCounters = (LinearLayout) view.findViewById(R.id.sms_counters);
				smsSent = (TextView)view.findViewById(R.id.sms_sent);
				smsSucc = (TextView)view.findViewById(R.id.sms_succ);
				smsDlvr = (TextView)view.findViewById(R.id.sms_dlvr);
			} else {
				// Plain page: prints its title, index and both colours in hex, each colour also
				// used as its text colour.
				TextView title = (TextView)view.findViewById(R.id.item_title);
				title.setText("Title: "+args.getCharSequence(KEY_TITLE)+" (index "+index+")");

				int indicatorColor = args.getInt(KEY_INDICATOR_COLOR);
				TextView indicatorColorView = (TextView)view.findViewById(R.id.item_indicator_color);
				indicatorColorView.setText("Indicator: #"+Integer.toHexString(indicatorColor));
				indicatorColorView.setTextColor(indicatorColor);

				int dividerColor = args.getInt(KEY_DIVIDER_COLOR);
				TextView dividerColorView = (TextView)view.findViewById(R.id.item_divider_color);
				dividerColorView.setText("Divider: #"+Integer.toHexString(dividerColor));
				dividerColorView.setTextColor(dividerColor);
			}
			// Draws this page right away only before any page has been drawn or when it is the
			// page last drawn; other pages are filled when updateView is called for them.
			if(lastSelectedViewIndex < 0 || lastSelectedViewIndex == index) {
				updateView(index);
			}
		}
	}

	/**
	 * Widget references for each page, written by onViewCreated; being static, only one view per
	 * page can be driven at a time.
	 */
	public static ListView dogListView;
	public static DogListAdapter dogListAdapter;
	public static LinearLayout addNewDogLayout;
	public static LinearLayout dogListViewLayout;
	public static LinearLayout dogListHead;
	/**
	 * Set by reformatDogList when collapsed mode is on and the estimated height of all rows
	 * exceeds the list height; DogListAdapter is refreshed when it flips.
	 */
	public static boolean dogListOnlyActiveMode = false;
	
	public static ListView posListView;
	public static PositionListAdapter posListAdapter;
	public static Spinner selectDogHistory;
	public static LinearLayout posSelectViewLayout;
	public static LinearLayout posListViewLayout;
	public static LinearLayout posListHead;

	public static EditText dogName;
	public static EditText geodogNumber;
	public static EditText searchRadius;
	public static EditText maxSteps;
	public static EditText showSteps;
	public static Spinner selectDogDetail;
	public static LinearLayout detSelectViewLayout;
	public static TextView colorShow;
	public static TextView colorNumber;
	public static SeekBar colorSeek;
	public static Button colorDec;
	public static Button colorInc;
	public static ToggleButton toggleActive;
	public static ToggleButton toggleSimulation;
	public static LinearLayout statusContainer;
	public static TextView statusTime;
	public static TextView statusBatt;
	public static TextView statusEco;
	public static Button btnTurnEco;
	
	public static ToggleButton toggleMode;
	public static LinearLayout layoutMaster;
	public static LinearLayout layoutSlave;
	public static EditText numbersMaster;
	public static EditText numbersSlave;
	
	public static LinearLayout smsCounters;
	public static TextView smsSent;
	public static TextView smsSucc;
	public static TextView smsDlvr;
	
	/**
	 * Adds a number picked from contacts to the list chosen by the request code. It starts from
	 * the field's current text, so unsaved typing is kept, adds ",\n" when that text is not empty
	 * and then redraws the settings page, which copies the cached text into the field; for example
	 * "123" plus "456" gives "123,\n456".
	 */
	public static void addNewNumber(String number, int where) {
		switch(where) {
		case MainActivity.REQUEST_SELECT_CONTACT_MASTER:
			numbersMasterStr = numbersMaster.getText().toString().replace("null", "");
			if(numbersMasterStr == null) {
				numbersMasterStr = "";
			}
			if(numbersMasterStr.length() > 0) {
				numbersMasterStr += ",\n";
			}
			numbersMasterStr += number;

			updateView(MainActivity.PAGE_SETTINGS);
			break;
		case MainActivity.REQUEST_SELECT_CONTACT_SLAVE:
			numbersSlaveStr = numbersSlave.getText().toString().replace("null", "");
			if(numbersSlaveStr == null) {
				numbersSlaveStr = "";
			}
			if(numbersSlaveStr.length() > 0) {
				numbersSlaveStr += ",\n";
			}
			numbersSlaveStr += number;

			updateView(MainActivity.PAGE_SETTINGS);
			break;
		}
	}
	
	/**
	 * Entries read "name : number" in list order, so a spinner position equals the dog's index;
	 * the optional "add new dog" entry comes last, at position equal to the dog count, which is
	 * what the spinner listeners map to a new dog. A null spinner does nothing.
	 */
	public static void prepareDogSpinner(Spinner spinner, DogList dogList, boolean addNew) {
		if(spinner != null) {
			List<String> list = new ArrayList<String>();
			List<Dog> dogs = dogList.getDogList();
			for(int i = 0; i < dogs.size(); i++) {
				Dog dog = dogs.get(i);
				list.add(dog.getDogName() + " : " + dog.getGeodogNumber());
			}
			if(addNew) {
				list.add(mainActivity.getString(R.string.add_new_dog));
			}

			ArrayAdapter<String> dogSpinnerAdapter = new ArrayAdapter<String>(mainActivity,
					R.layout.dog_select_head, list.toArray(new String[0]));
			dogSpinnerAdapter.setDropDownViewResource(R.layout.dog_select_item);
			spinner.setAdapter(dogSpinnerAdapter);
		}
	}
	
	/**
	 * Redraws the history page only when it is the page on screen and it shows the dog at this
	 * index.
	 */
	public static void notifyDogChanged(int index) {
		if(lastSelectedViewIndex == MainActivity.PAGE_DOG_HISTORY &&
				selectedDogIndex == index) {
			updateView(MainActivity.PAGE_DOG_HISTORY);
		}
	}
	
	/**
	 * Redraws one page from the activity's current dog list and settings and rebinds its listeners
	 * on every call. A null position means the last page drawn, or page 0 before any draw: null
	 * with lastSelectedViewIndex -1 gives 0, with 2 gives 2. It returns without drawing when there
	 * is no activity, no view for the page, no dog list or the page's widgets were never cached.
	 */
	public static void updateView(final Integer position) {
		View v;
		int pos;

		pos = (position == null) ? ((lastSelectedViewIndex >= 0) ? lastSelectedViewIndex : 0) : position;
		
		if(mainActivity != null) {
			v = SlidingTabsFragment.getView(pos);
			// A page not yet created has no view; selecting its tab lets the pager create it, and
			// the lookup is tried once more.
			if(v == null) {
				SlidingTabsFragment.selectTab(pos);
				v = SlidingTabsFragment.getView(pos);
			}
			if(v != null) {
				final DogList dogList = mainActivity.dogList();
				if(dogList == null || dogList.getDogList()==null) {
					return;
				}
				final View view = v;
				
				if(pos == MainActivity.PAGE_DOG_LIST) {
					if(dogListView == null) {
						return;
					}

					// An empty dog list shows only the add-dog layout in place of the list.
					if(dogList.getDogList().size() > 0) {
						addNewDogLayout.setVisibility(View.GONE);
						dogListViewLayout.setVisibility(View.VISIBLE);
					} else {
						addNewDogLayout.setVisibility(View.VISIBLE);
						dogListViewLayout.setVisibility(View.GONE);
					}

					Button btnNewDog = (Button)view.findViewById(R.id.new_dog);
					btnNewDog.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							SlidingTabsFragment.selectTab(MainActivity.PAGE_DOG_DETAIL);
						}
					});
					
					dogListAdapter = new DogListAdapter(mainActivity, dogList);
					dogListView.setAdapter(dogListAdapter);

					dogListView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// Adapter position is mapped back through indexOf, so the index is
							// right even when the adapter shows only some dogs.
							Dog dog = dogListAdapter.getItem(position);
							selectedDogIndex = dogList.getDogList().indexOf(dog);

							SlidingTabsFragment.selectTab(MainActivity.PAGE_DOG_DETAIL);
							
							mainActivity.setShowMode(MainActivity.SHOW_MODE_PAGER);
						}
					});

					// Long press opens the history page for the pressed dog; returning true stops
					// a normal click from following.
					dogListView.setOnItemLongClickListener(new OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							
							Dog dog = dogListAdapter.getItem(position);
							selectedDogIndex = dogList.getDogList().indexOf(dog);

							SlidingTabsFragment.selectTab(MainActivity.PAGE_DOG_HISTORY);
							
							return true;
						}
					});

					// Adds the listener once per list view, marked by the ONLCL tag.
					synchronized(dogListView) {
						if(!ONLCL.equals(dogListView.getTag())) {
							dogListView.addOnLayoutChangeListener(dogListOnLayoutChangeListener);
							dogListView.setTag(ONLCL);
						}
					}
					
					dogListAdapter.notifyDataSetChanged();

					// Reformats only when the page is entered; later size changes are handled by
					// the layout-change listener.
					if(lastSelectedViewIndex != pos) {
						reformatDogList();
					}
				} else if(pos == MainActivity.PAGE_DOG_HISTORY) {
					if(selectDogHistory == null) {
						return;
					}
					
					// A position past the dogs maps to the dog count. The page is redrawn only
					// when the index changes, so the setSelection call in updateView, which fires
					// this listener, does not redraw again.
					selectDogHistory.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							int old = selectedDogIndex;
							if(dogList.getDogList().size() > position) {
								selectedDogIndex = position;
							} else {
								selectedDogIndex = dogList.getDogList().size();
							}
							
							if(old != selectedDogIndex) {
								updateView(MainActivity.PAGE_DOG_HISTORY);
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

					prepareDogSpinner(selectDogHistory, dogList, false);
					
					selectDogHistory.setSelection(selectedDogIndex);
					
					List<RouteTimePosition> rtp = new ArrayList<RouteTimePosition>();
					if(selectedDogIndex >= 0 && dogList.getDogList().size() > selectedDogIndex) {
						Dog dog = dogList.getDogList().get(selectedDogIndex);
						List<RouteTimePosition> rtpFull = dog.getRoute();
						// Shows only the newest getShowPositions points: a route of 10 with 3 to
						// show starts at 7 and lists points 7, 8 and 9.
						if(rtpFull.size() <= dog.getShowPositions()) {
							rtp.addAll(rtpFull);
						} else {
							int start = rtpFull.size() - dog.getShowPositions();
							for(int i = start; i < rtpFull.size(); i++) {
								rtp.add(rtpFull.get(i));
							}
						}
					}

					posListAdapter = new PositionListAdapter(mainActivity, rtp);
					posListView.setAdapter(posListAdapter);
					// Scrolls to the newest point; an empty list passes -1.
					posListView.setSelection(rtp.size()-1);

					posListView.setOnItemClickListener(new OnItemClickListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
								int position, long id) {
							
							Dog dog = dogList.getDogList().get(selectedDogIndex);
							RouteTimePosition pos = posListAdapter.getItem(position);
							
							// Rounds to five decimals, 50.1234567 becoming 50.12346, for the geo
							// URI's query with the dog's name and the point's time as its label.
							double lat = Math.round(pos.position.latitude * 100000.0) / 100000.0;
							double lon = Math.round(pos.position.longitude * 100000.0) / 100000.0;
							Uri gmmIntentUri = Uri.parse("geo:0,0?q="+lat+","+lon+" ("+dog.getDogName()+", "+
							        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(pos.timestamp))+")");
							Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
							// With no app able to show a geo URI the click does nothing.
							try {
								mainActivity.startActivity(mapIntent);
							} catch(ActivityNotFoundException e) {
								
							}
						}
					});
					
					posListAdapter.notifyDataSetChanged();

					synchronized(posListView) {
						if(!ONLCL.equals(posListView.getTag())) {
							posListView.addOnLayoutChangeListener(posListOnLayoutChangeListener);
							posListView.setTag(ONLCL);
						}
					}
					if(lastSelectedViewIndex != pos) {
						reformatDogHistory();
					}
				} else if(pos == MainActivity.PAGE_DOG_DETAIL) {
					if(selectDogDetail == null) {
						return;
					}
					selectDogDetail.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							int old = selectedDogIndex;
							if(dogList.getDogList().size() > position) {
								selectedDogIndex = position;
							} else {
								selectedDogIndex = dogList.getDogList().size();
							}
							
							if(old != selectedDogIndex) {
								updateView(MainActivity.PAGE_DOG_DETAIL);
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					
					// The edit page's spinner includes the "add new dog" entry.
					prepareDogSpinner(selectDogDetail, dogList, true);
					
					selectDogDetail.setSelection(selectedDogIndex);
					
					// An index outside the list edits a fresh Dog that is not in the list;
					// saveDogDetail adds it when saved.
					final Dog dog;
					if(selectedDogIndex >= 0 && dogList.getDogList().size() > selectedDogIndex) {
						dog = dogList.getDogList().get(selectedDogIndex);
					} else {
						dog = new Dog(mainActivity);
					}
					
					// Active and simulation toggles are shown only for a dog that is already in
					// the list.
					toggleActive.setVisibility((selectedDogIndex >= 0 && dogList.getDogList().size() > selectedDogIndex) ? View.VISIBLE : View.GONE);
					toggleSimulation.setVisibility((selectedDogIndex >= 0 && dogList.getDogList().size() > selectedDogIndex) ? View.VISIBLE : View.GONE);
					dogName.setText(dog.getDogName());
					geodogNumber.setText(dog.getGeodogNumber());
					searchRadius.setText(""+dog.getSearchRadius());
					maxSteps.setText(""+dog.getMaxPositions());
					showSteps.setText(""+dog.getShowPositions());
					colorShow.setBackgroundColor(dog.getARGBColor());
					colorNumber.setText(""+Math.round(dog.getHueColor()));
					// Seek bar covers hue degrees 0 to 359, matching the HSV hue passed to
					// Color.HSVToColor.
					colorSeek.setMax(359);
					colorSeek.setProgress((int) dog.getHueColor());
					toggleActive.setChecked(dog.isActive());
					toggleSimulation.setChecked(dog.isSimulationActive());
					
					maxSteps.setOnEditorActionListener(stepsDoneListener);
					showSteps.setOnEditorActionListener(stepsDoneListener);
					
					colorSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Previews the hue at full saturation and value; nothing is stored
							// until save reads the seek bar's progress.
							colorShow.setBackgroundColor(Color.HSVToColor(new float[]{progress,1f,1f}));
							colorNumber.setText(progress+"");
						}
					});
					
					colorDec.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Step down with wrap-around: 0 gives (0+359)%360 = 359, 10 gives 9.
							colorSeek.setProgress((colorSeek.getProgress()+359)%360);
						}
					});

					colorInc.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Step up with wrap-around: 359 gives (359+361)%360 = 0, 10 gives 11.
							colorSeek.setProgress((colorSeek.getProgress()+361)%360);
						}
					});
					
					Button btnDelete = (Button)view.findViewById(R.id.delete);
					Button btnSaveDog = (Button)view.findViewById(R.id.save);
					
					// Hidden when the index points past the list, that is on the "add new dog"
					// entry.
					btnDelete.setVisibility((selectedDogIndex >= 0 && selectedDogIndex >= dogList.getDogList().size()) ? View.GONE : View.VISIBLE);
					btnDelete.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {

							new AlertDialog.Builder(mainActivity)
							.setTitle(mainActivity.getString(R.string.ask_confirm))
							.setMessage(mainActivity.getString(R.string.ask_delete_dog))
							.setNegativeButton(android.R.string.no, null)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
									// The dog is deactivated before removal and the list saved at
									// once; if the removed dog was last, the index moves to the
									// new last dog, or to -1 when none remain.
									if(selectedDogIndex >= 0 && selectedDogIndex < dogList.getDogList().size()) {
										dogList.getDogList().get(selectedDogIndex).setActive(false);
										dogList.getDogList().remove(selectedDogIndex);
										dogList.save(mainActivity.prefSet);
										if(selectedDogIndex >= dogList.getDogList().size()) {
											selectedDogIndex = dogList.getDogList().size()-1;
										}
										updateView(MainActivity.PAGE_DOG_DETAIL);
									}
							    }
							})
							.create()
							.show();
						}
					});
					// Closes the keyboard, writes the form into the shown dog, applies settings to
					// the dog list, refreshes the menu and redraws the page.
					btnSaveDog.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
					        InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
							saveDogDetail(dog);
							Settings settings = mainActivity.settings();
							if(settings != null) {
								settings.apply(dogList.getDogList());
								mainActivity.updateMenuItems();
							}
				        	updateView(MainActivity.PAGE_DOG_DETAIL);
						}
					});
					// Changes the listed dog right away, without the save button; no dogList.save
					// call is made here.
					toggleActive.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(selectedDogIndex >= 0 && dogList.getDogList().size() > selectedDogIndex) {
								Dog dog = dogList.getDogList().get(selectedDogIndex);
								dog.setActive(toggleActive.isChecked());
							}
						}
					});
					toggleSimulation.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(selectedDogIndex >= 0 && dogList.getDogList().size() > selectedDogIndex) {
								Dog dog = dogList.getDogList().get(selectedDogIndex);
								dog.setSimulationActive(toggleSimulation.isChecked());
							}
						}
					});
					// Acts only on a dog in the list; a new unsaved dog is ignored.
					btnTurnEco.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(selectedDogIndex >= 0 && dogList.getDogList().size() > selectedDogIndex) {
								Dog dog = dogList.getDogList().get(selectedDogIndex);
								dog.sendEco();
							}
						}
					});
					// Status widgets are looked up again in the page view, replacing the cached
					// references.
					statusContainer = (LinearLayout)view.findViewById(R.id.status);
					statusTime = (TextView)view.findViewById(R.id.status_time);
					statusBatt = (TextView)view.findViewById(R.id.status_batt);
					statusEco = (TextView)view.findViewById(R.id.status_eco);
					btnTurnEco = (Button)view.findViewById(R.id.turn_eco);
					Settings settings = mainActivity.settings();
					// Status block is shown only in master mode.
					statusContainer.setVisibility(settings.isMaster() ? View.VISIBLE : View.GONE);
					// Time shown with SimpleDateFormat; a time of 0 or below counts as unknown, as
					// do a null battery or eco value.
					statusTime.setText(mainActivity.getString(R.string.status_time)+": "+
							((dog.getLastStatusTime() > 0) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(dog.getLastStatusTime())) : mainActivity.getString(R.string.status_na)));
					statusBatt.setText(mainActivity.getString(R.string.status_batt)+": "+
							((dog.getBattery() != null) ? (dog.getBattery()+"%") : mainActivity.getString(R.string.status_na)));
					statusEco.setText(mainActivity.getString(R.string.status_eco)+": "+
							((dog.getEco() != null) ? (dog.getEco() ? mainActivity.getString(R.string.status_on) : mainActivity.getString(R.string.status_off)) : mainActivity.getString(R.string.status_na)));
					// Button offers the opposite of the known eco state; unknown offers turning
					// eco on.
					btnTurnEco.setText((dog.getEco() != null && dog.getEco()) ? mainActivity.getString(R.string.turn_eco_off) : mainActivity.getString(R.string.turn_eco_on));

					synchronized(view) {
						if(!ONLCL.equals(view.getTag())) {
							view.addOnLayoutChangeListener(dogDetailOnLayoutChangeListener);
							view.setTag(ONLCL);
						}
					}
					
					if(lastSelectedViewIndex != pos) {
						reformatDogDetail();
					}
				} else if(pos == MainActivity.PAGE_SETTINGS) {
					// Mode, number fields, contact picking, saving and SMS counters are handled
					// here.
					Settings settings = mainActivity.settings();
					
					// Toggle is reset from the saved settings only when the page is entered, so a
					// toggle change that triggers a redraw keeps the user's choice until saved.
					if(lastSelectedViewIndex != pos) {
						toggleMode.setChecked(settings.isMaster());
					}
					
					if(toggleMode.isChecked()) {
						layoutMaster.setVisibility(View.VISIBLE);
						layoutSlave.setVisibility(View.GONE);
					} else {
						layoutMaster.setVisibility(View.GONE);
						layoutSlave.setVisibility(View.VISIBLE);
					}
					
					// Fields are filled from the cached strings with the cursor at the end, so
					// picked contacts and kept edits appear.
					numbersMaster.setText(numbersMasterStr);
					numbersMaster.setSelection(numbersMaster.getText().length());
					numbersSlave.setText(numbersSlaveStr);
					numbersSlave.setSelection(numbersSlave.getText().length());
					Button btnSelect = (Button)view.findViewById(R.id.test);
					Button btnSaveMode = (Button)view.findViewById(R.id.save);
					
					// Redraws the page so the master or slave layout follows the toggle.
					toggleMode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							updateView(MainActivity.PAGE_SETTINGS);
						}
					});
					
					btnSelect.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
							contactPickerIntent.setType("vnd.android.cursor.dir/contact");
							if (contactPickerIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
								// The request code chooses the target list when the pick returns
								// (see addNewNumber).
								mainActivity.startActivityForResult(contactPickerIntent, toggleMode.isChecked()
										? MainActivity.REQUEST_SELECT_CONTACT_SLAVE : MainActivity.REQUEST_SELECT_CONTACT_MASTER);
							}
						}
					});

					// Hides the keyboard, stores mode and both number texts, applies settings to
					// the dogs and refreshes the menu, then reloads the cached texts from settings
					// so the fields show the stored form, such as "123, 456". The page is redrawn
					// afterwards.
					btnSaveMode.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
					        InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
							Settings settings = mainActivity.settings();
							if(settings != null) {
								settings.setMaster(toggleMode.isChecked());
								settings.setMasterNumbers(numbersMaster.getText().toString().replace("null", ""));
								settings.setSlaveNumbers(numbersSlave.getText().toString().replace("null", ""));
								settings.apply(dogList.getDogList());
								mainActivity.updateMenuItems();
								
								numbersMasterStr = Arrays.toString(settings.getMasterNumbers()).replace("[", "").replace("]", "").replace("null", "");
								numbersSlaveStr = Arrays.toString(settings.getSlaveNumbers()).replace("[", "").replace("]", "").replace("null", "");
							}
							updateView(MainActivity.PAGE_SETTINGS);
							
							// In master mode with forward numbers and a non-empty GCM registration
							// id, each forward number gets an SMS "ID=<that
							// number>,MGCM=<registration id>".
							if(settings.isMaster() && SMSBase.getForwardNumbers() != null &&
									GcmUtils.getRegId() != null && GcmUtils.getRegId().length() > 0) {
								String fmt = "ID=%s,MGCM=";
								for(String fwdNumber : SMSBase.getForwardNumbers()) {
									String message = String.format(fmt, fwdNumber) + GcmUtils.getRegId();
									SMSSender.sendSMS(mainActivity, fwdNumber, message);
								}
							}
						}
					});
					
					// SMS counters are shown and filled only in master mode.
					if(settings != null) {
						if(settings.isMaster()) {
							smsCounters.setVisibility(View.VISIBLE);
							updateSmsSentCounter(SMSSender.sentCounter());
							updateSmsSuccCounter(SMSSender.succCounter());
							updateSmsDlvrCounter(SMSSender.dlvrCounter());
						} else {
							smsCounters.setVisibility(View.GONE);
						}
					}
				}
				// Recorded last, so the checks above that compare with lastSelectedViewIndex still
				// see the previous page.
				lastSelectedViewIndex = pos;
			}
		}
	}

	/**
	 * Hides the list header in collapsed mode and decides whether the list falls back to
	 * only-active mode. The visibility change is posted so it runs after the current layout pass.
	 */
	private static void reformatDogList() {
		final int headVis = (MainActivity.collapsedModeOn(true)) ? View.GONE : View.VISIBLE;
		
		dogListHead.post(new Runnable() {
			
			@Override
			public void run() {
				dogListHead.setVisibility(headVis);
			}
		});
		
		if(mainActivity.dogList()!=null && MainActivity.dogList.getDogList()!=null) {
			boolean hasOnlyActiveMode = dogListOnlyActiveMode;
			int ic = MainActivity.dogList.getDogList().size();
			// Row height is estimated as header height minus 1: 8 dogs with a 41 px header give
			// 8*40 = 320, more than a 300 px list, so only-active mode turns on in collapsed mode.
			int hh = dogListHead.getHeight()-1;
			int hl = dogListView.getHeight();
			dogListOnlyActiveMode = MainActivity.collapsedModeOn(true)
					&& (ic*hh > hl);
			// The adapter is refreshed only when the mode flips, so a plain re-layout does not
			// rebuild the rows.
			if(hasOnlyActiveMode != dogListOnlyActiveMode) {
				dogListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * In collapsed mode both the position list header and the dog selector are hidden; both
	 * changes are posted to run after the current layout pass.
	 */
	private static void reformatDogHistory() {
		final int headVis = (MainActivity.collapsedModeOn(true)) ? View.GONE : View.VISIBLE;
		final int selVis = (MainActivity.collapsedModeOn(true)) ? View.GONE : View.VISIBLE;
		
		posListHead.post(new Runnable() {
			
			@Override
			public void run() {
				posListHead.setVisibility(headVis);
			}
		});

		posSelectViewLayout.post(new Runnable() {
			
			@Override
			public void run() {
				posSelectViewLayout.setVisibility(selVis);
			}
		});
	}
	
	/**
	 * In collapsed mode only the dog selector is hidden; the form stays.
	 */
	private static void reformatDogDetail() {
		final int selVis = (MainActivity.collapsedModeOn(true)) ? View.GONE : View.VISIBLE;
		
		detSelectViewLayout.post(new Runnable() {
			
			@Override
			public void run() {
				detSelectViewLayout.setVisibility(selVis);
			}
		});
	}
	
	/**
	 * Copies the edit form into the dog and saves the whole list. A dog not yet in the list, found
	 * by an index outside it, is appended and selected under a lock on the list. Numbers are
	 * capped by length, parsed with 0 on failure, raised to at least 1 and lowered to the Dog
	 * maximums. Both spinners are rebuilt afterwards so the names and numbers shown match.
	 */
	private static void saveDogDetail(Dog dog) {
		if(selectDogDetail != null) {
			DogList dogList = mainActivity.dogList();
			synchronized(dogList) {
				if(selectedDogIndex < 0 || selectedDogIndex >= dogList.getDogList().size()) {
					dogList.getDogList().add(dog);
					selectedDogIndex = dogList.getDogList().size()-1;
				}
			}
			
			String srads = searchRadius.getText().toString().replace("null", "");
			String maxss = maxSteps.getText().toString().replace("null", "");
			String shwss = showSteps.getText().toString().replace("null", "");

			// Length caps come before parsing: radius text over four characters becomes "1000" and
			// step texts over three characters become "999".
			if(srads.length() > "1000".length())
				srads = "1000";
			if(maxss.length() > "999".length())
				maxss = "999";
			if(shwss.length() > "999".length())
				shwss = maxss; // too long a value falls back to the max steps value
			
			int sradi=0;
			int maxsi=0;
			int shwsi=0;
			try {
				sradi = Integer.parseInt(srads);
			} catch (NumberFormatException e) { }
			try {
				maxsi = Integer.parseInt(maxss);
			} catch (NumberFormatException e) { }
			try {
				shwsi = Integer.parseInt(shwss);
			} catch (NumberFormatException e) { }
			
			// Empty or non-numeric text parsed as 0 ends up as 1.
			if(sradi<1) sradi=1;
			if(maxsi<1) maxsi=1;
			if(shwsi<1) shwsi=1;
			
			if(sradi > Dog.MAX_SEARCH_RADIUS) sradi = Dog.MAX_SEARCH_RADIUS;
			if(maxsi > Dog.MAX_STEP_COUNT) maxsi = Dog.MAX_STEP_COUNT;
			if(shwsi > Dog.MAX_STEP_COUNT) shwsi = Dog.MAX_STEP_COUNT;
			
			dog.setDogName(dogName.getText().toString().replace("null", ""));
			dog.setGeodogNumber(geodogNumber.getText().toString().replace("null", ""));
			dog.setSearchRadius(sradi);
			dog.setMaxPositions(maxsi);
	        // Shown positions never exceed stored positions: max 50 with show 80 stores 50.
	        dog.setShowPositions(Math.min(dog.getMaxPositions(), shwsi));
	        dog.setHueColor(colorSeek.getProgress());
			
	        dogList.save(mainActivity.prefSet);

	        prepareDogSpinner(selectDogDetail, dogList, true);
	        prepareDogSpinner(selectDogHistory, dogList, false);
		}
	}
	
	/**
	 * Counter views exist only once the settings page has been created; before that, updates are
	 * dropped.
	 */
	public static void updateSmsSentCounter(int value) {
		if(smsSent != null) smsSent.setText(Integer.valueOf(value).toString());
	}
	
	public static void updateSmsSuccCounter(int value) {
		if(smsSucc != null) smsSucc.setText(Integer.valueOf(value).toString());
	}
	
	public static void updateSmsDlvrCounter(int value) {
		if(smsDlvr != null) smsDlvr.setText(Integer.valueOf(value).toString());
	}
}
