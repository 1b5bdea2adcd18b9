// Stand-in for the Huawei HMS push SDK: a received push message.
package com.huawei.hms.push;

/**
 * None of HMS's accessors, such as getData, exist.
 */
public class RemoteMessage {
}
