/*
 * Shows history rows by binding each row map's "time", "temp" and "humidity" strings to the three
 * text views of the item_history layout, in that order.
 */
package com.solritra;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 历史温湿度列表适配器：每行显示时间、温度、湿度
 */
public class HistoryAdapter extends SimpleAdapter {

    public HistoryAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        super(context, data, R.layout.item_history,
                new String[]{"time", "temp", "humidity"},
                new int[]{R.id.tv_time, R.id.tv_temp, R.id.tv_humidity});
    }
}
