// Stand-in for the QR scanner module: opens no camera. It closes at once, answering RESULT_CANCELED, or, when a
// test handed a code with setNextResult, RESULT_OK with "result_content" and "result_code_type" as callers read.
package com.example.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ScannerActivity extends Activity {
    private static String nextContent;

    /** The content of the next scanned QR code (null: the user backs out). */
    public static void setNextResult(String content) {
        nextContent = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String content = nextContent;
        nextContent = null;
        if (content == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("result_code_type", "QR_CODE");
            data.putExtra("result_content", content);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
