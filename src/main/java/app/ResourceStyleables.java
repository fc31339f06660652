package app;

import com.clickdishescn.clickdishes.R;

/**
 * Styleable attribute arrays, kept beside the other resource holders.
 */
public final class ResourceStyleables {
    public static final int[] BusinessHoursView = R.styleable.BusinessHoursView;

    private ResourceStyleables() {
    }
}
