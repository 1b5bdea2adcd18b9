// Stand-in for the Tencent TRTC SDK: call statistics passed to TRTCCloudListener.onStatistics.
package com.tencent.trtc;

public class TRTCStatistics {
}
