package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Support ViewPager whose package-private populate() is made public; it lives in the library's
 * package because only a class there can override that method.
 */
public class PopulatingViewPager extends ViewPager {

    public PopulatingViewPager(Context context) {
        super(context);
    }

    public PopulatingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void populate() {
        super.populate();
    }
}
