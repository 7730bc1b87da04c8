/*
 * Runs a sign-in through UserRepository and publishes its progress as Resource values on one
 * LiveData: loading first, then success with the User or an error with the exception's localized
 * message. Each subscription goes into a CompositeDisposable that is disposed in onCleared.
 */
package com.braromex.svcapture.ui.auth;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.braromex.svcapture.api.Resource;
import com.braromex.svcapture.model.User;
import com.braromex.svcapture.repository.UserRepository;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class SignInViewModel extends ViewModel {

    private MutableLiveData<Resource<User>> _loginLiveData = new MutableLiveData<>();
    public LiveData<Resource<User>> getLoginLiveData() { return _loginLiveData; }
    private CompositeDisposable disposable = new CompositeDisposable();

    public void login(String userName, String password, boolean autoLogin){
        // postValue accepts any thread, and no schedulers are chosen here, so the callbacks run
        // wherever getLogedInUser's stream emits.
        _loginLiveData.postValue(Resource.loading());
        Disposable d = new UserRepository()
                .getLogedInUser(userName, password)
                .subscribe(user -> _loginLiveData.postValue(Resource.success(user)),
                        error -> _loginLiveData.postValue(Resource.error(error.getLocalizedMessage())));
        disposable.add(d);
    }

    @Override
    protected void onCleared() {
        disposable.dispose();
        super.onCleared();
    }
}
