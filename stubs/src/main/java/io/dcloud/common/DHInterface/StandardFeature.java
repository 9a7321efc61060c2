/*
 * Stand-in for the DCloud 5+ runtime's StandardFeature: the base class of a plugin feature.
 * The runtime holds one instance of each feature and calls its public action(IWebview, JSONArray).
 */
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
