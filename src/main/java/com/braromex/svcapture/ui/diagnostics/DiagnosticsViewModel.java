/*
 * Backs the diagnostics screen with one LiveData of Resource<String>: each action posts loading,
 * then a success text or an error message. getToken runs FantagManager.requestToken on an IO
 * thread and reports the manager's token and webhook secret. fetchVideos reports the video list as
 * Gson JSON. All subscriptions go into a CompositeDisposable that is disposed in onCleared.
 */
package com.braromex.svcapture.ui.diagnostics;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.braromex.svcapture.api.Resource;
import com.braromex.svcapture.repository.FantagManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class DiagnosticsViewModel extends ViewModel {

    private MutableLiveData<Resource<String>> diagnosticsLiveData = new MutableLiveData<>();
    private FantagManager fantagManager = FantagManager.getInstance();
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public LiveData<Resource<String>> getDiagnosticsLiveData(){
        return diagnosticsLiveData;
    }

    public void getToken(boolean forceRefresh){
        diagnosticsLiveData.postValue(Resource.loading());
        // Observable.create wraps the blocking requestToken call; a thrown exception becomes
        // onError and so reaches the error branch.
        Disposable d = Observable.create(emitter-> {
            try{
                emitter.onNext(fantagManager.requestToken(forceRefresh));
                emitter.onComplete();
            }catch (Exception exp){
                emitter.onError(exp);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // The emitted value s is ignored; the text is read back from the manager's
                    // getters after the request completes.
                    String info = String.format("Token :%s\nWebhook Secret :%s", fantagManager.getToken(), fantagManager.getWebhookSecret());
                    diagnosticsLiveData.postValue(Resource.success(info));
                }, error-> diagnosticsLiveData.postValue(Resource.error(error.getLocalizedMessage())));
        compositeDisposable.add(d);

    }

    public void fetchVideos(){
        diagnosticsLiveData.postValue(Resource.loading());
        // No schedulers are applied here, so the work and the callbacks run where requestVideos'
        // stream puts them.
        compositeDisposable.add(fantagManager.requestVideos()
                .subscribe(videos -> {
                    String json = new Gson().toJson(videos);
                    diagnosticsLiveData.postValue(Resource.success(json));
                }, error-> diagnosticsLiveData.postValue(Resource.error(error.getLocalizedMessage()))));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        compositeDisposable.dispose();
    }
}
