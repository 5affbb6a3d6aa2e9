package com.eldanix.base.http;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Hands a Retrofit answer to onHandleSuccess and a transport or parse failure to onHandleError.
 */
public abstract class QDBaseObserver<T> implements Observer<T> {
    public abstract void onHandleSuccess(T resultData);

    public abstract void onHandleError(String msg);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onHandleSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onHandleError(e.getMessage());
    }

    @Override
    public void onComplete() {
    }
}
