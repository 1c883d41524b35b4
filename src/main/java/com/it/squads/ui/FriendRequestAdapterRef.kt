/*
 * Acts as a Kotlin mutable property reference bound to one InviteFriend; get returns its
 * mFriendRequestAdapter and set replaces it, with the receiver fixed at construction.
 */
package com.it.squads.ui

import com.it.squads.adapter.FriendRequestAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FriendRequestAdapterRef(friend: InviteFriend) : MutablePropertyReference0Impl(friend, InviteFriend::class.java, "mFriendRequestAdapter", "getMFriendRequestAdapter()Lcom/it/squads/adapter/FriendRequestAdapter;", 0) {
    override fun get(): Any? {
        return (receiver as InviteFriend).mFriendRequestAdapter
    }

    /**
     * The cast throws if the value is null or not a FriendRequestAdapter.
     */
    override fun set(value: Any?) {
        (receiver as InviteFriend).mFriendRequestAdapter = value as FriendRequestAdapter
    }
}
