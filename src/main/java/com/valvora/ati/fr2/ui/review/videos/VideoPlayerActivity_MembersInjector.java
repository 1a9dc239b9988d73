/*
 * Injects the activity's ProjectViewModelFactory. It holds a Provider and, on each injectMembers
 * call, asks it for one factory and assigns it to the activity's package-visible viewModelFactory
 * field.
 */
package com.valvora.ati.fr2.ui.review.videos;

import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VideoPlayerActivity_MembersInjector implements MembersInjector<VideoPlayerActivity> {
  private final Provider<ProjectViewModelFactory> viewModelFactoryProvider;

  public VideoPlayerActivity_MembersInjector(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<VideoPlayerActivity> create(
      Provider<ProjectViewModelFactory> viewModelFactoryProvider) {
    return new VideoPlayerActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(VideoPlayerActivity instance) {
    // A fresh get() runs per injection, so whether activities share one factory depends on how the
    // provider is scoped.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(VideoPlayerActivity instance,
      ProjectViewModelFactory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
