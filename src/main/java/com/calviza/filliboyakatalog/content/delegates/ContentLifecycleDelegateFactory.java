/*
 * Injectable singleton that builds the two view-specific lifecycle delegates, whose constructors
 * are package-private, so code outside this package gets them here. Each method passes its
 * arguments straight to the delegate constructor and keeps no state, so every call returns a new
 * delegate.
 */
package com.calviza.filliboyakatalog.content.delegates;

import com.calviza.filliboyakatalog.content.HtmlAssetView;
import com.calviza.filliboyakatalog.content.LoadPriority;
import com.calviza.filliboyakatalog.content.overlays.web.WebOverlayView;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory
{
	@Inject
	public ContentLifecycleDelegateFactory()
	{
	}

	public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView view, LoadPriority.ContentType contentType)
	{
		return new HtmlAssetLifecycleDelegate(view, contentType);
	}

	public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView view, boolean shouldAutoStart,
			int viewableDurationBeforeAutoStart, Executor mainThreadExecutor, ActivityLifecycleService activityLifecycleService)
	{
		return new WebOverlayLifecycleDelegate(view, shouldAutoStart, viewableDurationBeforeAutoStart, mainThreadExecutor, activityLifecycleService);
	}
}
