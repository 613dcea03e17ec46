package com.selmemex.ats.util

import com.selmemex.ats.model.HashType
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * HashingHandler is responsible for hashing the input string value or convert ByteArray to Hex-String.
 */
internal object HashingHandler {

    /**
     * Creates [MessageDigest] instance
     * with SHA-1 security algorithm
     * @return Returns hashed value of the input string.
     */
    internal fun sha1(input: String) =
        MessageDigest.getInstance("SHA-1").hashString(input)

    /**
     * Creates [MessageDigest] instance
     * with SHA-256 security algorithm
     * @return Returns hashed value of the input string.
     */
    @Throws(NoSuchAlgorithmException::class)
    internal fun sha256(input: String) =
        MessageDigest.getInstance("SHA-256").hashString(input)

    /**
     * Creates [MessageDigest] instance
     * with MD5 security algorithm
     * @return Returns hashed value of the input string.
     */
    internal fun md5(input: String) =
        MessageDigest.getInstance("MD5").hashString(input)

    /**
     * Hash String input value using MessageDigest.
     * @param input contains the value which need to be hashed.
     * @return hash value of the input String.
     */
    private fun MessageDigest.hashString(input: String) = digest(input.trim().toByteArray()).toHex()

    /**
     * Converts ByteArray to Hex-String.
     * @return hexString of the receiver bytes.
     */
    fun ByteArray.toHex(): String = joinToString("", transform = { "%02x".format(it) })


    /**
     * Validates input hashes for type based error.
     * @param hashes map of [HashType] and their respective values.
     * @return kotlin.Result with success | error cases.
     * > Success:
     *   Contains valid hash value(s)
     * > Errors:
     *   1. All Hash value(s) are empty or null
     *   2. Invalid (aaa & bbb)/(aaa, ..., yyy and zzz) hash values.
     */
    internal fun hasValidHashValues(hashes: Map<HashType, String?>): Result<String> {
        // An empty map also fails here, since all() is true when there are no values.
        if (hashes.values.all { it.isNullOrEmpty() }) {
            return Result.failure(Exception("All Hash value(s) are empty or null"))
        }

        // Null and empty values are skipped rather than reported, so the !! below never meets
        // null. A map with empty entries and at least one valid non-empty value succeeds.
        val invalidHashTypes = hashes.filter { !it.value.isNullOrEmpty() }
            .filter { !it.key.isValid(it.value!!) }
        // The message repeats each rejected value next to its type title.
        val invalidHashTypesMessages =
            invalidHashTypes.map { "${it.key.title} (${it.value})" }

        return if (invalidHashTypesMessages.isNotEmpty()) {
            Result.failure(Exception("Invalid ${invalidHashTypesMessages.toArrayString()} hash values."))
        } else {
            Result.success("Contains valid hash value(s)")
        }
    }

    /**
     * Only reached with a non-empty list. Example: ["A", "B", "C"] gives "A, B and C", and two
     * items give "A & B".
     */
    private fun List<String>.toArrayString() = when (size) {
        1 -> this[0]
        2 -> this.joinToString(" & ")
        else -> this.dropLast(1).joinToString(", ")
            .plus(" and ")
            .plus(this.last())
    }
}
