/*
 * Holds two fixed integer ids: 0 for _all and 1 for onClickListener.
 */
package com.cyvonor.doctor.activity;

public class BR {
  public static final int _all = 0;
  public static final int onClickListener = 1;
}
