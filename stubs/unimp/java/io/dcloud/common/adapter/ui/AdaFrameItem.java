// Stand-in for the DCloud uniMP runtime: a page frame with its view and options.
package io.dcloud.common.adapter.ui;

import android.view.View;

import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.adapter.util.ViewOptions;

public class AdaFrameItem implements IFrameView {
    private final View mainView;
    private final ViewOptions options;

    public AdaFrameItem(View mainView, ViewOptions options) {
        this.mainView = mainView;
        this.options = options;
    }

    public View obtainMainView() {
        return mainView;
    }

    public ViewOptions obtainFrameOptions() {
        return options;
    }
}
