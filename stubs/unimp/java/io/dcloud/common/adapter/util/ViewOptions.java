// Stand-in for the DCloud uniMP runtime: options of a page frame.
package io.dcloud.common.adapter.util;

import org.json.JSONObject;

public class ViewOptions {
    /** The page the frame shows: {"path": "pages/index/index"}. */
    public JSONObject mUniPageUrl;
}
