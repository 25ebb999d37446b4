/*
 * Keeps instants as epoch milliseconds and converts them to and from ISO 8601 text. DateTime
 * orders by its milliseconds and prints through Instant as UTC text ending in Z. The formatter
 * tries text with an offset first and falls back to text without one. The serializer writes with
 * toString and reads with the formatter, so a round trip keeps the milliseconds.
 */
package net.belteria.common.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A point in time; without an argument, now. */
data class DateTime(val millisSince1970: Long = System.currentTimeMillis()) : Comparable<DateTime> {
    /**
     * Integer division truncates toward zero: 1999 ms gives 1, and -1 ms gives 0.
     */
    val secondsSince1970: Long get() = millisSince1970 / 1000

    override fun compareTo(other: DateTime) = millisSince1970.compareTo(other.millisSince1970)

    override fun toString(): String = Instant.ofEpochMilli(millisSince1970).toString()
}

object ISO8601Formatter {
    /** Reads ISO 8601 text with or without an offset (then UTC); null for text it can't read. */
    fun parse(text: String): DateTime? = try {
        // The offset is applied, so 08:00+01:00 becomes 07:00 UTC.
        DateTime(OffsetDateTime.parse(text).toInstant().toEpochMilli())
    } catch (e: DateTimeParseException) {
        try {
            DateTime(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli())
        } catch (e: DateTimeParseException) {
            null
        }
    }
}

/** A [DateTime] as ISO 8601 text. */
object ISO8601DateTimeSerializer : KSerializer<DateTime> {
    override val descriptor = PrimitiveSerialDescriptor("ISO8601DateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DateTime) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): DateTime {
        val text = decoder.decodeString()
        // Unlike parse, which gives null, an unreadable string here fails the whole decode.
        return ISO8601Formatter.parse(text) ?: throw SerializationException("Not an ISO 8601 date: $text")
    }
}
