// Stand-in for the DCloud uniMP runtime: a page frame of a running mini-app.
package io.dcloud.common.DHInterface;

public interface IFrameView {
}
