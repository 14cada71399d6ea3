// Stand-in for AppCompat's AppCompatImageView, which no reachable registry serves: a plain
// ImageView with the one constructor that OnexGameDemoButton calls.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike AppCompat's class, it applies no srcCompat or tint attributes.
 */
public class AppCompatImageView extends ImageView {

    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
