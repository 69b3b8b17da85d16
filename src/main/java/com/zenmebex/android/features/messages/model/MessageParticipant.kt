/*
 * Participant display data whose identity is its id alone.
 */
package com.zenmebex.android.features.messages.model

data class MessageParticipant(
    val id: String,
    val name: String,
    val avatar: String? = null,
    var isCurrentUser: Boolean = false,
    val isMuted: Boolean = false
) {

    /**
     * Two participants with the same id compare equal even if name, avatar or mute state differ,
     * so sets and maps keep just one.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is MessageParticipant) {
            other.id == this.id
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
