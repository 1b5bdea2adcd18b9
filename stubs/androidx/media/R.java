// Stand-in for the androidx.media library's resource ids: the app's item layouts give their text view the app's
// id "text", so this id is that one.
package androidx.media;

public final class R {
    public static final class id {
        public static final int text = com.cyvonor.doctor.activity.R.id.text;
    }
}
