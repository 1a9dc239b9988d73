/*
 * Builds FocusedReviewViewModel instances for Dagger from two providers, a FocusReviewRepository
 * and the Application, which are stored at construction and read on each get(). The static create
 * and newFocusedReviewViewModel helpers give the same results without providers and with
 * ready-made dependencies.
 */
package com.valvora.ati.fr2.ui.focus_review;

import android.app.Application;

import com.valvora.ati.fr2.repository.FocusReviewRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FocusedReviewViewModel_Factory
        implements Factory<FocusedReviewViewModel> {
    private final Provider<FocusReviewRepository> focusReviewRepositoryProvider;

    private final Provider<Application> applicationProvider;

    public FocusedReviewViewModel_Factory(
            Provider<FocusReviewRepository> focusReviewRepositoryProvider,
            Provider<Application> applicationProvider) {
        this.focusReviewRepositoryProvider = focusReviewRepositoryProvider;
        this.applicationProvider = applicationProvider;
    }

    /**
     * Each call asks both providers again and builds a new view model, so nothing is cached here;
     * the argument order matches the view model constructor.
     */
    @Override
    public FocusedReviewViewModel get() {
        return new FocusedReviewViewModel(
                focusReviewRepositoryProvider.get(), applicationProvider.get());
    }

    public static FocusedReviewViewModel_Factory create(
            Provider<FocusReviewRepository> focusReviewRepositoryProvider,
            Provider<Application> applicationProvider) {
        return new FocusedReviewViewModel_Factory(
                focusReviewRepositoryProvider, applicationProvider);
    }

    public static FocusedReviewViewModel newFocusedReviewViewModel(
            FocusReviewRepository focusReviewRepository, Application application) {
        return new FocusedReviewViewModel(focusReviewRepository, application);
    }
}
