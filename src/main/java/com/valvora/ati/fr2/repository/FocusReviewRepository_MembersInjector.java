/*
 * Assigns FocusReviewRepository's package-private assessmentsListApi from a Provider when the
 * repository's constructor asks the DI component to inject it. Because it is in the same package,
 * it can write that field directly.
 */
package com.valvora.ati.fr2.repository;

import com.valvora.ati.fr2.data.remote.AssessmentsListApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FocusReviewRepository_MembersInjector implements MembersInjector<FocusReviewRepository> {
  private final Provider<AssessmentsListApi> assessmentsListApiProvider;

  public FocusReviewRepository_MembersInjector(
      Provider<AssessmentsListApi> assessmentsListApiProvider) {
    this.assessmentsListApiProvider = assessmentsListApiProvider;
  }

  public static MembersInjector<FocusReviewRepository> create(
      Provider<AssessmentsListApi> assessmentsListApiProvider) {
    return new FocusReviewRepository_MembersInjector(assessmentsListApiProvider);
  }

  @Override
  public void injectMembers(FocusReviewRepository instance) {
    // The provider is asked at each injection, so whether repositories share one API instance
    // depends on that provider's binding.
    injectAssessmentsListApi(instance, assessmentsListApiProvider.get());
  }

  public static void injectAssessmentsListApi(FocusReviewRepository instance,
      AssessmentsListApi assessmentsListApi) {
    instance.assessmentsListApi = assessmentsListApi;
  }
}
