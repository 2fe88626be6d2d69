// Stand-in for the DCloud uniMP runtime: the answer channel of an event the mini-app's script
// sent to the host.
package io.dcloud.feature.unimp;

public interface DCUniMPJSCallback {
    void invoke(Object data);
}
