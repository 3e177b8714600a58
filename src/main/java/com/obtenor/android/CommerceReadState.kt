/*
 * The stages of a CommerceReadSlot: signed out, idle, loading, loaded or failed.
 */
package com.obtenor.android

enum class CommerceReadState {
    SIGNED_OUT,
    IDLE,
    LOADING,
    READY,
    ERROR
}
