// Stand-in for the QR-reader module's camera scanner, which is not in this source and needs a
// camera: it scans nothing and returns at once the code last set with setCode, as if the camera had
// read it, or a cancel when none is set.
package com.quavaren.qrreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class QrReaderActivity extends Activity {
    public static final String EXTRA_CODE = "com.quavaren.qrreader.CODE";

    private static String code;

    public static void setCode(String scannedCode) {
        code = scannedCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(code == null ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra(EXTRA_CODE, code));
        finish();
    }
}
