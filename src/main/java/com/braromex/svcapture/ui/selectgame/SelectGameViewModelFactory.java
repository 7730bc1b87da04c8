/*
 * Hands the organization id given at construction to every SelectGameViewModel it creates;
 * whatever class is requested, it builds that one model and casts it unchecked.
 */
package com.braromex.svcapture.ui.selectgame;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class SelectGameViewModelFactory implements ViewModelProvider.Factory {
    private String organizationId;

    public SelectGameViewModelFactory(String organizationId) {
        this.organizationId = organizationId;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new SelectGameViewModel(organizationId);
    }
}
