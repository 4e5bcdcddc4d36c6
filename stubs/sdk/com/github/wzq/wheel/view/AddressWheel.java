// Stand-in for the address wheel picker library (com.github.wzq.wheel), which no package registry
// serves. It replaces the library's province/city/district picker with three NumberPickers side by
// side, built from region data in this JSON form (null or unreadable data gives empty wheels):
//   {"version": "...", "province": [{"name": "...", "city": [{"name": "...",
//       "district": [{"name": "...", "zip": "..."}]}]}]}
package com.github.wzq.wheel.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.github.wzq.wheel.models.Address;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AddressWheel {

    private static final String[] LEVEL_KEYS = {"province", "city", "district"};

    private final Data data;
    private final LinearLayout view;
    /** Province, city and district wheels. */
    private final NumberPicker[] pickers = new NumberPicker[3];

    public AddressWheel(Context context, String json) {
        data = new Data(json);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < pickers.length; i++) {
            final int level = i;
            pickers[i] = new NumberPicker(context);
            pickers[i].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            pickers[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    fill(level + 1);
                }
            });
            view.addView(pickers[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        fill(0);
    }

    public View getView() {
        return view;
    }

    public Data getData() {
        return data;
    }

    /**
     * Turns the wheel of the level (0 province, 1 city, 2 district) to the name, if it is there.
     */
    public void select(int level, String name) {
        List<Area> areas = areas(level);
        for (int i = 0; i < areas.size(); i++) {
            if (areas.get(i).name.equals(name)) {
                pickers[level].setValue(i);
                fill(level + 1);
                return;
            }
        }
    }

    public Address getSelectedAddress() {
        Area province = selected(0), city = selected(1), district = selected(2);
        return new Address(province == null ? "" : province.name, city == null ? "" : city.name,
                district == null ? "" : district.name, district == null ? "" : district.zip);
    }

    /** The areas shown on a level's wheel: the children of what the wheel above shows. */
    private List<Area> areas(int level) {
        if (level == 0) {
            return data.provinces;
        }
        Area parent = selected(level - 1);
        return parent == null ? new ArrayList<Area>() : parent.children;
    }

    private Area selected(int level) {
        List<Area> areas = areas(level);
        int value = pickers[level].getValue();
        return value < areas.size() ? areas.get(value) : null;
    }

    /** Refills the wheels from the level down, each turned to its first entry. */
    private void fill(int level) {
        for (int i = level; i < pickers.length; i++) {
            List<Area> areas = areas(i);
            String[] names = new String[Math.max(1, areas.size())];
            names[0] = "";
            for (int j = 0; j < areas.size(); j++) {
                names[j] = areas.get(j).name;
            }
            pickers[i].setDisplayedValues(null);
            pickers[i].setMinValue(0);
            pickers[i].setMaxValue(names.length - 1);
            pickers[i].setDisplayedValues(names);
            pickers[i].setValue(0);
        }
    }

    /**
     * The region data the wheels show, with its version.
     */
    public static class Data {
        private String version = "";
        private final List<Area> provinces;

        Data(String json) {
            List<Area> list = new ArrayList<>();
            if (json != null) {
                try {
                    JSONObject object = new JSONObject(json);
                    version = object.optString("version");
                    list = Area.parse(object.optJSONArray(LEVEL_KEYS[0]), 1);
                } catch (JSONException e) {
                    list = new ArrayList<>();
                }
            }
            provinces = list;
        }

        public String getVersion() {
            return version;
        }
    }

    private static class Area {
        final String name, zip;
        final List<Area> children;

        Area(JSONObject object, int childLevel) throws JSONException {
            name = object.optString("name");
            zip = object.optString("zip");
            children = childLevel < LEVEL_KEYS.length
                    ? parse(object.optJSONArray(LEVEL_KEYS[childLevel]), childLevel + 1) : new ArrayList<Area>();
        }

        static List<Area> parse(JSONArray array, int childLevel) throws JSONException {
            List<Area> list = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                list.add(new Area(array.getJSONObject(i), childLevel));
            }
            return list;
        }
    }
}
