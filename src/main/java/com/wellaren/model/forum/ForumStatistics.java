/*
 * AccountCache.getStatistics fills these; boxed Long lets a missing or JSON-null count stay null.
 */
package com.wellaren.model.forum;

/** A forum's counts; null where the server gave none. */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
