/*
 * Holds the shared log tag and a nonce generator that SHA-256 hashes a random UUID string into 64
 * lowercase hex characters, giving a new nonce for each request.
 */
@file:JvmName("GoogleSignInLauncherKt")

package co.vallalor.google

import java.security.MessageDigest
import java.util.UUID

internal const val TAG = "GoogleSignInLauncher"

/**
 * Creates a SHA-256 hashed nonce from a random UUID.
 */
internal fun createHashedNonce(): String =
    UUID.randomUUID().toString()
        .let { uuid ->
            MessageDigest.getInstance("SHA-256")
                .digest(uuid.toByteArray())
        }.joinToString("") { byte ->
            "%02x".format(byte)
        }
