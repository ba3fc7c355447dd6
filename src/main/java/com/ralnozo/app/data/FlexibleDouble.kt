package com.ralnozo.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Decodes a JSON value into a [Double], tolerating either a bare number or a
 * numeric string. Anything that cannot be read as a number becomes 0.0.
 */
object FlexibleDouble : KSerializer<Double> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleDouble", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)

    override fun deserialize(decoder: Decoder): Double {
        // Non-JSON formats expose no element tree, so they decode a plain double with no string or
        // 0.0 fallback.
        val jsonDecoder = decoder as? JsonDecoder ?: return decoder.decodeDouble()
        return elementToDouble(jsonDecoder.decodeJsonElement())
    }

    fun elementToDouble(el: JsonElement): Double {
        // JSON null, unparseable strings, objects and arrays all yield 0.0; both "12.5" and 12.5
        // give 12.5.
        if (el is JsonPrimitive) {
            el.doubleOrNull?.let { return it }
            return el.content.toDoubleOrNull() ?: 0.0
        }
        return 0.0
    }
}
