/*
 * Acts as a Kotlin mutable property reference bound to one InviteFriend, reading and writing its
 * inviteFriendAdapter field through get and set.
 */
package com.it.squads.ui

import com.it.squads.adapter.InviteFriendAdapter
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class InviteFriendAdapterRef (inviteFriend: InviteFriend) : MutablePropertyReference0Impl(inviteFriend,
    InviteFriend::class.java, "inviteFriendAdapter", "getInviteFriendAdapter()Lcom/it/squads/adapter/InviteFriendAdapter;", 0) {
    override fun get(): Any? {
        return (receiver as InviteFriend).inviteFriendAdapter
    }

    /**
     * The cast throws if the value is null or not an InviteFriendAdapter.
     */
    override fun set(value: Any?) {
        (receiver as InviteFriend).inviteFriendAdapter = value as InviteFriendAdapter
    }
}
