// Stand-in for the Sophix hot-fix SDK's stub Application base class.
package com.taobao.sophix;

import android.app.Application;

/**
 * Empty here, while the SDK's class creates the Application named by SophixEntry and passes
 * lifecycle calls on to it.
 */
public class SophixApplication extends Application {
}
