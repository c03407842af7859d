/*
 * Two viewer types, each holding the fixed label that toString returns, such as "Development" for
 * DEVELOPMENT.
 */
package com.calviza.filliboyakatalog.analytics;

/**
 * Whether the running viewer is a development build or a distributed one. toString is the value
 * reported to analytics.
 */
public enum ViewerType {
	DEVELOPMENT ("Development"),
	DISTRIBUTION ("Distribution");

	String _viewerType;

	ViewerType(String viewerType) {
		_viewerType = viewerType;
	}

	@Override
	public String toString() {
		return _viewerType;
	}
}
