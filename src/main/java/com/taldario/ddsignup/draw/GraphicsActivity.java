package com.taldario.ddsignup.draw;

import android.app.Activity;

/**
 * Base of the drawing screens (FingerPaint): a plain Activity, so that they get the Activity API.
 */
public class GraphicsActivity extends Activity {
}
