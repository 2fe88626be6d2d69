// Stand-in for the DCloud uniMP runtime: its start-up options. The stand-in runtime has no
// capsule button, no background mode and no recents entry, so it only keeps the values.
package io.dcloud.feature.sdk;

public final class DCSDKInitConfig {
    final boolean capsule;
    final boolean enableBackground;
    final boolean uniMPFromRecents;

    private DCSDKInitConfig(Builder builder) {
        capsule = builder.capsule;
        enableBackground = builder.enableBackground;
        uniMPFromRecents = builder.uniMPFromRecents;
    }

    public static final class Builder {
        private boolean capsule = true;
        private boolean enableBackground;
        private boolean uniMPFromRecents;

        public Builder setCapsule(boolean capsule) {
            this.capsule = capsule;
            return this;
        }

        public Builder setEnableBackground(boolean enableBackground) {
            this.enableBackground = enableBackground;
            return this;
        }

        public Builder setUniMPFromRecents(boolean uniMPFromRecents) {
            this.uniMPFromRecents = uniMPFromRecents;
            return this;
        }

        public DCSDKInitConfig build() {
            return new DCSDKInitConfig(this);
        }
    }
}
