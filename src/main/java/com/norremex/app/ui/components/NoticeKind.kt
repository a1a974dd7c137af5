/*
 * Lists the four kinds of notice that decide a card's styling.
 */
package com.norremex.app.ui.components

enum class NoticeKind { SUCCESS, ERROR, WARNING, INFO }
