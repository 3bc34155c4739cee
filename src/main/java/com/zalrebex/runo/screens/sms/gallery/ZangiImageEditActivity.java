package com.zalrebex.runo.screens.sms.gallery;

import com.zalrebex.runo.screens.sms.AppModeNotifierActivity;

/**
 * The image editor FragmentNavigator opens before a picked photo is sent.
 */
public class ZangiImageEditActivity extends AppModeNotifierActivity {
}
