/*
 * Declares permission name strings as constants in the nested permission class, read as
 * Manifest.permission.NAME. Each value begins with this package name, and the class holds no other
 * state or behaviour.
 */
package com.cyvonor.doctor.activity;

public final class Manifest {
  /**
   * Seven string constants only, and none of them depends on another.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="com.cyvonor.doctor.activity.permission.C2D_MESSAGE";
    public static final String MESSAGE="com.cyvonor.doctor.activity.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE="com.cyvonor.doctor.activity.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG="com.cyvonor.doctor.activity.hihonor.permission.PROCESS_PUSH_MSG";
    public static final String PUSH_PROVIDER="com.cyvonor.doctor.activity.permission.PUSH_PROVIDER";
    public static final String PUSH_WRITE_PROVIDER="com.cyvonor.doctor.activity.permission.PUSH_WRITE_PROVIDER";
    public static final String SENDMAIL="com.cyvonor.doctor.activity.permission.SENDMAIL";
  }
}
