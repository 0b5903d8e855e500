/*
 * ForumApiClient fills it from JSON; getStatistics copies one into a ForumStatistics result.
 */
package com.wellaren.remote.api;

/** A forum server's answer: whether the call succeeded, its message, and its data. */
public final class ServiceResult<T> {
    public boolean success;
    public String message;
    public T data;
}
