// Stand-in for the android-wheel library (com.kankan.wheel): told when a wheel's current item changes.
package com.kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
