/*
 * List adapter that shows the dogs of a DogList, working on a filtered copy: only active dogs when
 * SlidingTabsContentFragment.dogListOnlyActiveMode is set, otherwise all of them. The copy is
 * rebuilt in the constructor and in notifyDataSetChanged, so changes to the DogList or to the
 * filter flag appear only after that call. Each row shows a colour swatch, the name with distance
 * and bearing from the device's current location, and active and tracked icons.
 */
package cz.rennetro.android.anita;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.rennetro.android.anita.data.Dog;
import cz.rennetro.android.anita.data.DogList;

import java.util.ArrayList;
import java.util.List;

public class DogListAdapter extends BaseAdapter {

    private Context context;
    private DogList dogList;
    private List<Dog> itemList;

    private LayoutInflater inflater = null;

    public DogListAdapter(Context c, DogList dl) {
        this.context = c;
        this.dogList = dl;
        itemList = getItemList();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds a new list in the original order and never returns null; a null source list gives an
     * empty list.
     */
    protected List<Dog> getItemList() {
        List<Dog> in = dogList.getDogList();
        List<Dog> out = new ArrayList<Dog>();
        if (in != null) {
            for (int i = 0; i < in.size(); i++) {
                Dog dog = in.get(i);
                if (!SlidingTabsContentFragment.dogListOnlyActiveMode || dog.isActive()) {
                    out.add(dog);
                }
            }
        }
        return out;
    }

    /**
     * The copy is rebuilt before super is called so that getCount and getItem already answer from
     * the new data when the list redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        itemList = getItemList();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList != null ? itemList.size() : 0;
    }

    @Override
    public Dog getItem(int position) {
        return itemList != null ? itemList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the filter drops or restores dogs.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dog_list, null);
        }
        View dogColor = convertView.findViewById(R.id.dog_color);
        TextView dogName = (TextView) convertView.findViewById(R.id.dog_name);
        TextView isActiveTitle = (TextView)convertView.findViewById(R.id.is_active_title);
        ImageView isActive = (ImageView)convertView.findViewById(R.id.is_active);
        TextView isTrackedTitle = (TextView)convertView.findViewById(R.id.is_tracked_title);
        ImageView isTracked = (ImageView)convertView.findViewById(R.id.is_tracked);

        Dog dog = getItem(position);
        int rgb = dog.getARGBColor();
        dogColor.setBackgroundColor(rgb);
        String info = dog.getDogName();
        // Distance and bearing are added only when both the device location and the dog's position
        // are known; the dog's position is wrapped in a Location so distanceTo (metres) and
        // bearingTo (degrees) can be used.
        Location devLoc = MainActivity.getLocation();
        if (devLoc != null && dog.getLatLng() != null) {
            Location dogLoc = new Location(AppActivity.PROVIDER_GPS);
            dogLoc.setLatitude(dog.getLatLng().latitude);
            dogLoc.setLongitude(dog.getLatLng().longitude);
            info += " : " + PositionStringUtil.disStr(devLoc.distanceTo(dogLoc))
                    + ", " + PositionStringUtil.oriStr(devLoc.bearingTo(dogLoc));
        }
        dogName.setText(info);
        // Recycled rows may carry the previous dog's state, so the title labels are hidden,
        // keeping their space, and both icons are made visible again before the per-dog checks.
        isActiveTitle.setVisibility(View.INVISIBLE);
        isActive.setVisibility(View.VISIBLE);
        isTrackedTitle.setVisibility(View.INVISIBLE);
        isTracked.setVisibility(View.VISIBLE);
        if (dog.isActive()) {
            isActive.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
        } else {
            isActive.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
        }
        // Tracked icon: active with a known state shows checked or unchecked, active with a null
        // state shows ic_clp, and an inactive dog hides the icon.
        if (dog.isActive() && dog.isTracked() != null) {
            if (dog.isTracked()) {
                isTracked.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
            } else {
                isTracked.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
            }
        } else if (dog.isActive()) {
            isTracked.setImageResource(R.drawable.ic_clp);
        } else {
            isTracked.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

}
