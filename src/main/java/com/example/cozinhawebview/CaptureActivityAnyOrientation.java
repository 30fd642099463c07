package com.example.cozinhawebview;

import com.journeyapps.barcodescanner.CaptureActivity;

// Scanner activity without a fixed orientation, used by setCaptureActivity.
public class CaptureActivityAnyOrientation extends CaptureActivity {
}
