/*
 * Builds ReviewViewModel instances from two Providers, one for the repository and one for the
 * Application. get pulls a value from each provider on every call and passes both to the
 * constructor, so sharing of the repository depends on that provider. create only wraps the
 * providers, while newReviewViewModel skips them and takes ready objects.
 */
package com.valvora.ati.fr2.ui.review;

import android.app.Application;

import com.valvora.ati.fr2.repository.ReviewRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReviewViewModel_Factory implements Factory<ReviewViewModel> {
  private final Provider<ReviewRepository> reviewRepositoryProvider;

  private final Provider<Application> applicationProvider;

  public ReviewViewModel_Factory(Provider<ReviewRepository> reviewRepositoryProvider,
      Provider<Application> applicationProvider) {
    this.reviewRepositoryProvider = reviewRepositoryProvider;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public ReviewViewModel get() {
    return new ReviewViewModel(reviewRepositoryProvider.get(), applicationProvider.get());
  }

  public static ReviewViewModel_Factory create(
      Provider<ReviewRepository> reviewRepositoryProvider,
      Provider<Application> applicationProvider) {
    return new ReviewViewModel_Factory(reviewRepositoryProvider, applicationProvider);
  }

  public static ReviewViewModel newReviewViewModel(ReviewRepository reviewRepository,
      Application application) {
    return new ReviewViewModel(reviewRepository, application);
  }
}
