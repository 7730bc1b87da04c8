/*
 * Loads the game list from the backend as an Observable. The request runs on the IO scheduler,
 * results arrive on the main thread, and nothing is sent until a caller subscribes.
 */
package com.braromex.svcapture.repository;

import com.braromex.svcapture.api.NetworkManager;
import com.braromex.svcapture.model.SVGameResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class GamesRepository {

    public Observable<SVGameResponse> loadGames(){
        return NetworkManager.getInstance().getApiService().fetchGames().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
