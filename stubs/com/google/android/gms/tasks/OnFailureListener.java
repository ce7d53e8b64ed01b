/*
 * Stand-in for Play services' OnFailureListener (com.google.android.gms.tasks): told when a Task
 * fails.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
