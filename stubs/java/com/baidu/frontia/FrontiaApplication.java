// Stand-in for the Baidu push SDK's application base: the app's Application extends it; the SDK
// itself is not part of this build, so it is a plain Application.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
