/*
 * Keeps no state; the constructor ignores both of its arguments.
 */
package com.cyvonor.doctor.adapter;

public class RadiusBackgroundSpan {
    public RadiusBackgroundSpan(Object o, int i) {
    }
}
