/*
 * Shows a bottom dialog with three linked pickers for province, city and area. The names come from
 * a JSON raw resource, parsed into a static map that every instance shares. Choosing a province
 * rebuilds the city picker, and choosing a city rebuilds the area picker. Each list is sorted by
 * first letter and padded with blank rows at both ends. The optional initial values are matched
 * only on the first build of each picker, and complete checks that every level with choices has a
 * pick before calling the listener.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ixsaza.shike.R;
import com.ixsaza.shike.utils.PinYinUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressDialog extends Dialog {

    /**
     * Maps province name to city name to area names. parseAddress fills it once and keeps it
     * static, so later dialogs reuse it without rereading the resource.
     */
    private static Map<String, Map<String, List<String>>> Address;

    private Context ctx;
    private View mVCancel;
    private View mVComplete;
    private PickerView mPvProvince;
    private PickerView mPvCity;
    private PickerView mPvArea;

    private OnAddressSelectListener mAddressListener;
    /**
     * Initial province, city and area to select. Each is cleared to null once its picker has used
     * it, so later rebuilds fall back to the first real entry.
     */
    private String mInitProvince;
    private String mInitCity;
    private String mInitArea;

    /**
     * Current picks, written by the selection listeners and read when complete is pressed.
     */
    private String mSelectProvince;
    private String mSelectCity;
    private String mSelectArea;

    /**
     * Number of visible rows per picker; it sets the picker height and, through getDataOffset, the
     * blank padding.
     */
    private final int SHOW_COUNT = 7;

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any other click, that is cancel, falls through to dismiss without calling the
            // listener.
            if (v.getId() == R.id.v_complete) {
                if (TextUtils.isEmpty(mSelectProvince)) {
                    return;
                }
                // A province with no map entry skips both checks. Otherwise a city is required
                // when the province has cities, and an area when that city has areas; each failed
                // check returns before dismiss, so the dialog stays open.
                Map<String, List<String>> citys = Address.get(mSelectProvince);
                if (citys != null) {
                    if (!citys.isEmpty() && TextUtils.isEmpty(mSelectCity)) {
                        return;
                    }
                    List<String> areas = citys.get(mSelectCity);
                    if (areas != null && !areas.isEmpty() && TextUtils.isEmpty(mSelectArea)) {
                        return;
                    }
                }
                // For these five grouping labels the area name is reported as the city too, e.g.
                // city "市辖区" with area X is sent as (province, X, X).
                if("省直辖县级行政单位".equals(mSelectCity) || "省直辖行政单位".equals(mSelectCity) || "市辖区".equals(mSelectCity) || "县".equals(mSelectCity) || "市".equals(mSelectCity)){
                    mSelectCity = mSelectArea;
                }
                if (mAddressListener != null) {
                    // Null picks are sent as empty strings, so the listener never receives null.
                    mAddressListener.onSelect(
                            mSelectProvince == null ? "" : mSelectProvince,
                            mSelectCity == null ? "" : mSelectCity,
                            mSelectArea == null ? "" : mSelectArea
                    );
                }
            }
            dismiss();
        }
    };

    /**
     * Orders names by the first letter of their first character only, so names sharing an initial
     * compare equal and keep their prior relative order under Collections.sort.
     */
    private Comparator<String> mComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            char left = lhs.charAt(0);
            char right = rhs.charAt(0);
            left = parse(left);
            right = parse(right);
            return left - right;
        }

        private char parse(char zi) {
            // '重' is mapped to 'c' explicitly; every other character goes through
            // PinYinUtil.getFirstLetter.
            return zi == '重' ? 'c' : PinYinUtil.getFirstLetter(zi);
        }
    };

    public AddressDialog(Context content, String province, String city, String area, OnAddressSelectListener listener) {
        super(content, R.style.BottomToTopDialogTheme);
        this.ctx = content;
        this.mInitProvince = province;
        this.mInitCity = city;
        this.mInitArea = area;
        this.mAddressListener = listener;
        // The layout must be set before findViews, and init needs the found views, so these steps
        // keep this order.
        setContentView(R.layout.dialog_address);
        findViews();
        init();
        setListeners();
    }

    private void findViews() {
        mVCancel = findViewById(R.id.v_cancel);
        mVComplete = findViewById(R.id.v_complete);
        mPvProvince = (PickerView) findViewById(R.id.pv_province);
        mPvCity = (PickerView) findViewById(R.id.pv_city);
        mPvArea = (PickerView) findViewById(R.id.pv_area);
    }

    private void init() {
        getWindow().setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        int itemHeight = ctx.getResources().getDimensionPixelOffset(R.dimen.address_dialog_item_height);
        // Seven item heights, so each picker shows SHOW_COUNT rows.
        int height = itemHeight * SHOW_COUNT;
        mPvProvince.getLayoutParams().height = height;
        mPvCity.getLayoutParams().height = height;
        mPvArea.getLayoutParams().height = height;
        // Only the province list is built here; the city and area lists are built later by
        // mProvinceListener and mCityListener.
        parseAddress();
        showAddress();
    }

    private void setListeners() {
        mVCancel.setOnClickListener(mClickListener);
        mVComplete.setOnClickListener(mClickListener);
    }

    private void parseAddress() {
        // Parsing happens only while the static map is null, so the first dialog pays the cost and
        // later ones reuse the result.
        if (Address == null) {
            InputStream in = ctx.getResources().openRawResource(R.raw.address);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            try {
                String line = "";
                // Lines are joined without separators, which JSON tolerates. A read error is only
                // printed, leaving partial text for the parser.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            JSONObject rootJSON;
            try {
                rootJSON = new JSONObject(sb.toString());
            } catch (JSONException e) {
                // Data that cannot be parsed aborts construction with this exception.
                throw new NullPointerException("无法解析的城市数据文件");
            }
            // Expected shape: an object of provinces, each an object of cities, each an array of
            // area names. A province or city whose value has another type still gets an empty
            // entry.
            Address = new HashMap<String, Map<String, List<String>>>();
            Iterator<String> provinceKeys = rootJSON.keys();
            while (provinceKeys.hasNext()) {
                String province = provinceKeys.next();
                Map<String, List<String>> provinceMap = new HashMap<String, List<String>>();
                Address.put(province, provinceMap);
                JSONObject provinceJson = rootJSON.optJSONObject(province);
                if (provinceJson != null) {
                    Iterator<String> citiesKeys = provinceJson.keys();
                    while (citiesKeys.hasNext()) {
                        String city = citiesKeys.next();
                        List<String> cityList = new ArrayList<String>();
                        provinceMap.put(city, cityList);
                        JSONArray cityArray = provinceJson.optJSONArray(city);
                        if (cityArray != null) {
                            for (int i = 0; i < cityArray.length(); i++) {
                                cityList.add(cityArray.optString(i));
                            }
                        }
                    }
                }
            }
        }
    }

    private void showAddress() {
        List<String> data = new ArrayList<String>();
        // Province order starts as the HashMap's iteration order, and fillData then sorts it.
        Iterator<String> provinceKeys = Address.keySet().iterator();
        while (provinceKeys.hasNext()) {
            data.add(provinceKeys.next());
        }
        int offset = fillData(data);
        mPvProvince.setAdapter(new PickerAdapter(data, mProvinceClickListener));
        // With no initial province the first real entry, at index offset, is chosen; otherwise the
        // initial name is looked up in the padded list.
        if (TextUtils.isEmpty(mInitProvince)) {
            mPvProvince.setParams(offset, offset, mProvinceListener);
        } else {
            mPvProvince.setParams(data.indexOf(mInitProvince), offset, mProvinceListener);
            mInitProvince = null;
        }
    }

    // 为Picker自动添加空白数据
    private int fillData(List<String> data) {
        // Sorting runs before the blanks are added, because the comparator calls charAt(0) and
        // would throw on an empty string. With SHOW_COUNT 7 the offset is 3, so [A, B] becomes
        // three blanks, A, B, three blanks, with A at index 3.
        Collections.sort(data, mComparator);
        int offset = getDataOffset();
        for (int i = 0; i < offset; i++) {
            data.add(0, "");
            data.add("");
        }
        return offset;
    }

    private int getDataOffset() {
        // Rows on each side of the centre: (7 - 1) / 2 = 3.
        return (SHOW_COUNT - 1) / 2;
    }

    private View.OnClickListener mProvinceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Blank padding rows have empty text and are ignored. The tag is read as an Integer
            // index into the padded list; subtracting the offset turns tag 5 into scroll(2).
            if (!TextUtils.isEmpty(((TextView)v).getText())) {
                int position = (Integer) v.getTag() - getDataOffset();
                if (position >= 0) {
                    mPvProvince.scroll(position);
                }
            }
        }
    };

    private PickerView.OnSelectedListener mProvinceListener = new PickerView.OnSelectedListener() {
        @Override
        public void onSelected(String text) {
            // Reselecting the same province returns early, so the city picker is not rebuilt.
            if (text != null && text.equals(mSelectProvince)) return;
            mSelectProvince = text;
            // A new province's cities are new, even where a label repeats the last city's.
            mSelectCity = null;
            List<String> cityList = new ArrayList<String>();
            Map<String, List<String>> citiesMap = Address.get(mSelectProvince);
            if (citiesMap != null) {
                Iterator<String> cities = citiesMap.keySet().iterator();
                while (cities.hasNext()) {
                    cityList.add(cities.next());
                }
            }
            int offset = fillData(cityList);
            mPvCity.setAdapter(new PickerAdapter(cityList, mCityClickListener));
            // mInitCity is matched only on the first city list built and then cleared.
            if (TextUtils.isEmpty(mInitCity)) {
                mPvCity.setParams(offset, offset, mCityListener);
            } else {
                mPvCity.setParams(cityList.indexOf(mInitCity), offset, mCityListener);
                mInitCity = null;
            }
        }
    };

    private View.OnClickListener mCityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(((TextView)v).getText())) {
                // Same mapping as the province rows: padded index minus the offset.
                int position = (Integer) v.getTag() - getDataOffset();
                if (position >= 0) {
                    mPvCity.scroll(position);
                }
            }
        }
    };

    private PickerView.OnSelectedListener mCityListener = new PickerView.OnSelectedListener() {
        @Override
        public void onSelected(String text) {
            // An unchanged city leaves the area picker as it is; a new one rebuilds it from the
            // current province's map.
            if (text != null && text.equals(mSelectCity)) return;
            mSelectCity = text;
            Map<String, List<String>> citiesMap = Address.get(mSelectProvince);
            List<String> areas = new ArrayList<String>();
            if (citiesMap != null) {
                List<String> areaList = citiesMap.get(mSelectCity);
                if (areaList != null) {
                    // Copied into a new list so the padding added by fillData does not change the
                    // shared static map.
                    areas.addAll(areaList);
                }
            }
            int offset = fillData(areas);
            mPvArea.setAdapter(new PickerAdapter(areas, mAreaClickListener));
            if (TextUtils.isEmpty(mInitArea)) {
                mPvArea.setParams(offset, offset, mAreaListener);
            } else {
                // As with the city, the initial area is used once and then cleared.
                mPvArea.setParams(areas.indexOf(mInitArea), offset, mAreaListener);
                mInitArea = null;
            }
        }
    };

    private View.OnClickListener mAreaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(((TextView)v).getText())) {
                // Padded index minus the offset gives the area to scroll to.
                int position = (Integer) v.getTag() - getDataOffset();
                if (position >= 0) {
                    mPvArea.scroll(position);
                }
            }
        }
    };

    private PickerView.OnSelectedListener mAreaListener = new PickerView.OnSelectedListener() {
        @Override
        public void onSelected(String text) {
            if (text != null && text.equals(mSelectArea)) return;
            // Only the area is stored; no other picker depends on it.
            mSelectArea = text;
        }
    };

    /**
     * Receives the three names once complete passes its checks; none is null.
     */
    public interface OnAddressSelectListener {
        void onSelect(String province, String city, String area);
    }

}
