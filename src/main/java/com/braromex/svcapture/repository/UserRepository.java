/*
 * Reports login state from PreferenceManager and performs the login request as an Observable that
 * runs on the IO scheduler and is observed on the main thread.
 */
package com.braromex.svcapture.repository;

import android.content.Context;

import com.braromex.svcapture.api.NetworkManager;
import com.braromex.svcapture.model.User;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.schedulers.Schedulers;

public class UserRepository {

    public boolean isUserLogedIn(Context context){
        return PreferenceManager.getInstance(context).isUserLoggedIn();
    }

    /**
     * When the response carries no user, the map step throws a RuntimeException built from the
     * server's message. Subscribers then receive onError instead of a null user.
     */
    public Observable<User> getLogedInUser(String userName, String password){
        return NetworkManager.getInstance().getApiService().login(userName, password)
                .map(response -> {
                    if(response.getUser() == null){
                        Exceptions.propagate(new RuntimeException(response.getMessage()));
                    }
                    return response.getUser();
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

}
