/*
 * When created, shows the app's label and version name on two lines in the info line.
 */
package top.quadenia.dmzj.activity;

import app.comic.reader.web.view.BaseActivity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's name and version.
 */
public final class InfoActivity extends BaseActivity {
    public InfoActivity() {
        super("关于", 3);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup is for the app's own package; if it throws, the stack trace is printed and
        // the info line keeps its previous text.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            info().setText(info.applicationInfo.loadLabel(getPackageManager()) + "\n版本 " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
