/*
 * A single list steps through country, then province, then city, and all progress is held in two
 * fields. country is empty at the country step, and provinceIndex stays -1 until a province's
 * cities are listed. onItemChosen reads both fields to tell which step a tapped position belongs
 * to, and onBackPressed unwinds them one step at a time. The navigation arrow is rerouted to
 * onBackPressed. finishWith is the only path that returns a result.
 */
package com.lorrato.mgbottle.ui.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.ui.base.BaseActivity;

/**
 * Picks a hometown in up to three steps on one list: a country; for 中国 then a province and one of
 * its cities. Returns RESULT_OK with the String extras "country", "province" and "city" (the last
 * two empty for other countries). Back goes up one step.
 */
public class SelectRegionActivity extends BaseActivity {
    /**
     * Compared by equals to decide whether the province step follows.
     */
    private static final String CHINA = "中国";
    /**
     * Positions tapped in the country step index this array directly, so the list order and the
     * array order must match.
     */
    private static final String[] COUNTRIES = {
            CHINA, "美国", "加拿大", "英国", "法国", "德国", "日本", "韩国", "新加坡", "澳大利亚", "新西兰"
    };
    /**
     * Each row: the province first, then its main cities.
     */
    private static final String[][] PROVINCES = {
            {"北京", "北京"},
            {"天津", "天津"},
            {"上海", "上海"},
            {"重庆", "重庆"},
            {"河北", "石家庄", "唐山", "保定", "邯郸"},
            {"山西", "太原", "大同", "运城"},
            {"内蒙古", "呼和浩特", "包头", "鄂尔多斯"},
            {"辽宁", "沈阳", "大连", "鞍山"},
            {"吉林", "长春", "吉林", "延边"},
            {"黑龙江", "哈尔滨", "齐齐哈尔", "大庆"},
            {"江苏", "南京", "苏州", "无锡", "常州", "南通"},
            {"浙江", "杭州", "宁波", "温州", "绍兴", "金华"},
            {"安徽", "合肥", "芜湖", "蚌埠"},
            {"福建", "福州", "厦门", "泉州"},
            {"江西", "南昌", "赣州", "九江"},
            {"山东", "济南", "青岛", "烟台", "潍坊"},
            {"河南", "郑州", "洛阳", "开封", "南阳"},
            {"湖北", "武汉", "宜昌", "襄阳"},
            {"湖南", "长沙", "株洲", "衡阳"},
            {"广东", "广州", "深圳", "东莞", "佛山", "珠海", "汕头"},
            {"广西", "南宁", "桂林", "柳州"},
            {"海南", "海口", "三亚"},
            {"四川", "成都", "绵阳", "南充"},
            {"贵州", "贵阳", "遵义"},
            {"云南", "昆明", "大理", "丽江"},
            {"西藏", "拉萨"},
            {"陕西", "西安", "宝鸡", "咸阳"},
            {"甘肃", "兰州", "天水"},
            {"青海", "西宁"},
            {"宁夏", "银川"},
            {"新疆", "乌鲁木齐", "喀什"},
            {"香港", "香港"},
            {"澳门", "澳门"},
            {"台湾", "台北", "高雄", "台中"},
    };

    /**
     * Backed by its own ArrayList because show calls clear and addAll, which a fixed-size
     * Arrays.asList list would reject.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Empty string means the country step is showing; set as soon as a country is tapped.
     */
    private String country = "";
    /**
     * Index in PROVINCES while its cities are listed, else -1.
     */
    private int provinceIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_region);
        initNavigationBar();
        // Replaces the listener set by initNavigationBar, so the arrow goes back one step instead
        // of closing the screen.
        ivNavLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adapter = new ArrayAdapter<>(context, R.layout.item_select_region, R.id.tv_name, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemChosen(position);
            }
        });
        showCountries();
    }

    private void show(String title, List<String> items) {
        tvNavTitle.setText(title);
        adapter.clear();
        adapter.addAll(items);
    }

    private void showCountries() {
        country = "";
        provinceIndex = -1;
        show("选择国家或地区", Arrays.asList(COUNTRIES));
    }

    private void showProvinces() {
        // Reset so that the next tap is read as a province, including when returning from a city
        // list.
        provinceIndex = -1;
        List<String> names = new ArrayList<>();
        for (String[] row : PROVINCES) {
            names.add(row[0]);
        }
        show("选择省份", names);
    }

    private void showCities(int index) {
        provinceIndex = index;
        String[] row = PROVINCES[index];
        // subList drops the province name at row[0]. Example: {"海南","海口","三亚"} lists 海口 and 三亚.
        show(row[0], Arrays.asList(row).subList(1, row.length));
    }

    private void onItemChosen(int position) {
        if (country.isEmpty()) {
            country = COUNTRIES[position];
            if (CHINA.equals(country)) {
                showProvinces();
            } else {
                finishWith(country, "", "");
            }
        } else if (provinceIndex < 0) {
            showCities(position);
        } else {
            String[] row = PROVINCES[provinceIndex];
            // Adds one because the cities start after the province name. Example: in the 海南 row,
            // tapping position 1 gives row[2], which is 三亚.
            finishWith(country, row[0], row[position + 1]);
        }
    }

    private void finishWith(String country, String province, String city) {
        Intent data = new Intent();
        data.putExtra("country", country);
        data.putExtra("province", province);
        data.putExtra("city", city);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Cities go back to provinces, provinces back to countries (which clears country), and the
     * country step leaves through super without setting a result, so the caller gets
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (provinceIndex >= 0) {
            showProvinces();
        } else if (!country.isEmpty()) {
            showCountries();
        } else {
            super.onBackPressed();
        }
    }
}
