/*
 * Dagger binding that lets the injector obtain ContentLifecycleDelegateFactory: the constructor
 * registers its provide key and members key, marked as a singleton, and get builds the factory
 * through its no-argument constructor.
 */
package com.calviza.filliboyakatalog.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} for {@link ContentLifecycleDelegateFactory}.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements
		Provider<ContentLifecycleDelegateFactory>
{

	public ContentLifecycleDelegateFactory$$InjectAdapter()
	{
		super("com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegateFactory",
				"members/com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
	}

	@Override
	public ContentLifecycleDelegateFactory get()
	{
		return new ContentLifecycleDelegateFactory();
	}

}
