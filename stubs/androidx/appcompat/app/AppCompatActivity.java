// Stand-in for androidx.appcompat's AppCompatActivity: a plain FragmentActivity, since the
// AppCompat themes and resources cannot be compiled by this build.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * Empty here, unlike the library's AppCompatActivity, which adds its AppCompat delegate, support
 * action bar and theme handling.
 */
public class AppCompatActivity extends FragmentActivity {
}
