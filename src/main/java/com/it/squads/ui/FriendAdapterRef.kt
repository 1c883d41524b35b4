/*
 * Acts as a Kotlin mutable property reference bound to one InviteFriend, so get reads and set
 * writes that instance's mAdapter field directly.
 */
package com.it.squads.ui

import com.it.squads.adapter.FriendAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FriendAdapterRef(friend: InviteFriend) : MutablePropertyReference0Impl(friend, InviteFriend::class.java, "mAdapter", "getMAdapter()Lcom/it/squads/adapter/FriendAdapter;", 0) {
    override fun get(): Any? {
        return (receiver as InviteFriend).mAdapter
    }

    /**
     * The cast throws if the value is null or not a FriendAdapter.
     */
    override fun set(value: Any?) {
        (receiver as InviteFriend).mAdapter = value as FriendAdapter
    }
}
