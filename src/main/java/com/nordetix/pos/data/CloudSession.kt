/*
 * Immutable value pairing a user id with its access and refresh tokens.
 */
package com.nordetix.pos.data

data class CloudSession(
    val userId: String,
    val accessToken: String,
    val refreshToken: String
)
