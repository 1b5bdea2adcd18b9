// Stand-in for the android-wheel library (com.kankan.wheel): the items of a wheel, from a list.
package com.kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.List;

public class ArrayWheelAdapter<T> {
    private final Context context;
    private final List<T> items;

    /**
     * Takes a List, where the library's ArrayWheelAdapter takes an array.
     */
    public ArrayWheelAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount() || items.get(index) == null) {
            return "";
        }
        T item = items.get(index);
        return item instanceof CharSequence ? (CharSequence) item : item.toString();
    }
}
