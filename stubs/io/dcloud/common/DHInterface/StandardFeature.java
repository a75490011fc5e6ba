// Stand-in for the hybrid runtime's base class of JS bridge features (io.dcloud), which can't be
// had here. The runtime calls a feature's public action(IWebview, JSONArray) methods by name.
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
