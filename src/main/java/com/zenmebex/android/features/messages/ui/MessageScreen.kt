/*
 * Lists seven named screens of the messages feature as enum constants.
 */
package com.zenmebex.android.features.messages.ui

enum class MessageScreen {
  MESSAGE_GROUPS,
  NEW_MESSAGE_GROUP,
  MESSAGES,
  MESSAGE,
  PARTICIPANTS,
  EDIT_PARTICIPANTS,
  NOTIFICATION_SETTINGS,
}
