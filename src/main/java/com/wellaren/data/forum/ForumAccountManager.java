/*
 * Holds what AccountCache fills in: forumConfig from the config call and user from a successful
 * sign-in, both null until then.
 */
package com.wellaren.data.forum;

/** One forum module's account: the forum's config and the signed-in user. Config flags are "1" for on. */
public final class ForumAccountManager {
    public final long moduleId;
    public ForumConfig forumConfig;
    public User user;

    public ForumAccountManager(long moduleId) {
        this.moduleId = moduleId;
    }

    public boolean isSignedIn() {
        return user != null;
    }

    /**
     * Each flag check is false while no config is loaded, and for any value other than exactly
     * "1", such as "0", null or "true".
     */
    public boolean isMessagingEnabled() {
        return forumConfig != null && "1".equals(forumConfig.messagingEnabled);
    }

    public boolean isConversationEnabled() {
        return forumConfig != null && "1".equals(forumConfig.conversationEnabled);
    }

    public boolean isGuestSearchEnabled() {
        return forumConfig != null && "1".equals(forumConfig.guestSearchEnabled);
    }

    public boolean isMemberListHidden() {
        return forumConfig != null && "1".equals(forumConfig.hideMemberList);
    }

    /**
     * Raw values from the config answer, null where a key was absent.
     */
    public static final class ForumConfig {
        public String guestMemberList;
        public String registrationEnabled;
        public String messagingEnabled;
        public String conversationEnabled;
        public String guestSearchEnabled;
        public String hideMemberList;
    }

    /**
     * loadUser requires id and name in the answer; avatarUrl may be null.
     */
    public static final class User {
        public String userId;
        public String userName;
        public String avatarUrl;
    }
}
