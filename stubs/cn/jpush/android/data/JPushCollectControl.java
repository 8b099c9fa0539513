/* Stand-in for the JPush client's data-collection switches; the stand-in collects nothing either way. */
package cn.jpush.android.data;

public class JPushCollectControl {
    private JPushCollectControl() {}

    public static class Builder {
        /**
         * Each switch ignores its argument, while JPush's Builder records the choice.
         */
        public Builder imei(boolean on) { return this; }
        public Builder imsi(boolean on) { return this; }
        public Builder mac(boolean on) { return this; }
        public Builder ssid(boolean on) { return this; }
        public Builder bssid(boolean on) { return this; }
        public Builder cell(boolean on) { return this; }
        public Builder wifi(boolean on) { return this; }

        public JPushCollectControl build() {
            return new JPushCollectControl();
        }
    }
}
