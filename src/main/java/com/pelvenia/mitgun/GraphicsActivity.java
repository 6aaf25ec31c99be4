package com.pelvenia.mitgun;

import android.app.Activity;

/**
 * Base of the screens that draw on their own view.
 */
public class GraphicsActivity extends Activity {
}
