package com.valvora.ati.fr2.di;

import dagger.Module;

/**
 * Binds the ViewModels into the map ProjectViewModelFactory reads. The generated DaggerDIComponent
 * builds that map itself, so the module declares no bindings of its own.
 */
@Module
abstract class ViewModelModule {
}
