/*
 * Callback interface that passes a phone number to its implementer through onCall.
 */
package com.cyvonor.doctor.listener;

public interface CameraListener {
    void onCall(String phone);
}
