/*
 * Supplies MediaPlaybackManager instances to the Dagger 1 object graph. It has no dependencies to
 * link, so get simply calls the no-argument constructor and injects no members.
 */
package com.calviza.filliboyakatalog.content;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger Injector for the class {@link MediaPlaybackManager}.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager> {
  public MediaPlaybackManager$$InjectAdapter() {
    // The true flag registers this binding as a singleton, matching the @Singleton annotation on
    // MediaPlaybackManager.
    super("com.calviza.filliboyakatalog.content.MediaPlaybackManager", "members/com.calviza.filliboyakatalog.content.MediaPlaybackManager", true, com.calviza.filliboyakatalog.content.MediaPlaybackManager.class);
  }

  @Override
  public com.calviza.filliboyakatalog.content.MediaPlaybackManager get() {
    return new com.calviza.filliboyakatalog.content.MediaPlaybackManager();
  }

}
