/*
 * Application subclass whose startup only defers to FrontiaApplication.
 */
package cn.drarefen.LivableTownCPS;

import com.baidu.frontia.FrontiaApplication;

public class ApplicationExtension extends FrontiaApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
