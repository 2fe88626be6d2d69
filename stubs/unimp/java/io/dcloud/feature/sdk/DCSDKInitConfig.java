// Stand-in for the DCloud uniMP runtime: its start-up options. The stand-in runtime has no
// capsule button, no background mode and no recents entry, so it takes the values and ignores them.
package io.dcloud.feature.sdk;

public final class DCSDKInitConfig {
    private DCSDKInitConfig() {
    }

    public static final class Builder {
        public Builder setCapsule(boolean capsule) {
            return this;
        }

        public Builder setEnableBackground(boolean enableBackground) {
            return this;
        }

        public Builder setUniMPFromRecents(boolean uniMPFromRecents) {
            return this;
        }

        public DCSDKInitConfig build() {
            return new DCSDKInitConfig();
        }
    }
}
