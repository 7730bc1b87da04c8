/*
 * Fetches the AV configuration on the IO scheduler and installs it in the AV singleton. It
 * publishes the result as a JSON string wrapped in a success Resource, or publishes an error
 * Resource carrying the error's description. All subscriptions are kept in one
 * CompositeDisposable, which is disposed when the ViewModel is cleared.
 */
package com.braromex.svcapture.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.braromex.svcapture.ErrorUtil;
import com.braromex.svcapture.api.NetworkManager;
import com.braromex.svcapture.api.Resource;
import com.braromex.svcapture.util.AV;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class MainViewModel extends ViewModel {

    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private MutableLiveData<Resource<String>> avConfiguration = new MutableLiveData<>();

    public LiveData<Resource<String>> getAVConfiguration() {
        return avConfiguration;
    }

    public void loadAVConfiguration(){
        Disposable disposable = NetworkManager.getInstance().getApiService().loadAVConfiguration()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(avConfiguration -> {
                            // The lambda parameter shadows the field, so the field is reached
                            // through this. Serialising to JSON gives MainActivity a string it can
                            // store as the cache.
                            String avListTxt = new Gson().toJson(avConfiguration);
                            AV.getInstance().setAvConfiguration(avConfiguration);
                            this.avConfiguration.postValue(Resource.success(avListTxt));
                        },
                        e -> avConfiguration.postValue(Resource.error(ErrorUtil.getError(e).getDescription())));


        // Each call adds another subscription, so repeated calls accumulate until onCleared
        // disposes them all.
        compositeDisposable.add(disposable);
    }

    @Override
    protected void onCleared() {
        compositeDisposable.dispose();
        super.onCleared();
    }
}
