/*
 * Stand-in for Play services' Task (com.google.android.gms:play-services-tasks). The stand-ins hand
 * out tasks that are already complete, so a success listener runs at once with the result.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
