package uk.co.senab.actionbarpulltorefresh.library;

/**
 * Stand-in for ActionBar-PullToRefresh's Options (not served from Maven Central): the pull
 * distance, as a fraction of the layout's height, and the header layout.
 */
public class Options {
    float mScrollDistance;
    int mHeaderLayout;

    public static Builder create() {
        return new Builder();
    }

    /** Builds an {@link Options}. */
    public static class Builder {
        private final Options mOptions = new Options();

        public Builder scrollDistance(float distance) {
            mOptions.mScrollDistance = distance;
            return this;
        }

        public Builder headerLayout(int layoutId) {
            mOptions.mHeaderLayout = layoutId;
            return this;
        }

        public Options build() {
            return mOptions;
        }
    }
}
