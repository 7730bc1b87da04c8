/*
 * Builds FantagViewModel from the application and the selected event, because the default factory
 * cannot pass the event to its constructor.
 */
package com.braromex.svcapture.ui.fantag;

import android.app.Application;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.braromex.svcapture.model.Momentable;

public class FantagViewModelFactory implements ViewModelProvider.Factory{
    private Momentable momentable;
    private Application application;

    public FantagViewModelFactory(Application application, Momentable momentable) {
        this.momentable = momentable;
        this.application  = application;
    }
    /**
     * Ignores modelClass and returns a FantagViewModel through an unchecked cast, so it only suits
     * requests for FantagViewModel.class.
     */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new FantagViewModel(application,momentable);
    }
}
