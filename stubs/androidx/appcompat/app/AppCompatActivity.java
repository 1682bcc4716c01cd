// Stand-in for androidx.appcompat's AppCompatActivity, which Maven cannot put on a class path (an
// AAR whose theme and R classes only Android's Gradle build makes). A plain Activity, nothing more.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Unlike the real AppCompatActivity, this offers no getSupportActionBar or
 * getSupportFragmentManager.
 */
public class AppCompatActivity extends Activity {
}
