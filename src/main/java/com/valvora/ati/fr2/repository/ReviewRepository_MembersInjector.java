/*
 * Fills the two @Inject fields of a ReviewRepository from providers. The constructor or create
 * keeps one provider per dependency, and injectMembers takes a value from each and hands it to the
 * matching static setter. The setters assign the package-private fields directly, so this class
 * has to share the repository's package.
 */
package com.valvora.ati.fr2.repository;

import com.valvora.ati.fr2.data.dao.ReviewDao;
import com.valvora.ati.fr2.data.remote.ReviewApi;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ReviewRepository_MembersInjector implements MembersInjector<ReviewRepository> {
  private final Provider<ReviewApi> reviewApiProvider;

  private final Provider<ReviewDao> reviewDaoProvider;

  public ReviewRepository_MembersInjector(Provider<ReviewApi> reviewApiProvider,
      Provider<ReviewDao> reviewDaoProvider) {
    this.reviewApiProvider = reviewApiProvider;
    this.reviewDaoProvider = reviewDaoProvider;
  }

  public static MembersInjector<ReviewRepository> create(Provider<ReviewApi> reviewApiProvider,
      Provider<ReviewDao> reviewDaoProvider) {
    return new ReviewRepository_MembersInjector(reviewApiProvider, reviewDaoProvider);
  }

  @Override
  public void injectMembers(ReviewRepository instance) {
    // Each provider is asked once per call, the api first and then the dao; whether the instance
    // is shared depends on its binding.
    injectReviewApi(instance, reviewApiProvider.get());
    injectReviewDao(instance, reviewDaoProvider.get());
  }

  public static void injectReviewApi(ReviewRepository instance, ReviewApi reviewApi) {
    instance.reviewApi = reviewApi;
  }

  public static void injectReviewDao(ReviewRepository instance, ReviewDao reviewDao) {
    instance.reviewDao = reviewDao;
  }
}
