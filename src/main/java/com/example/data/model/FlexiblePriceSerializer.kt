/*
 * Reads a charger price from JSON that is either an object with alternative key names or a bare
 * number, filling in PKR and kWh when currency or unit is absent. Writing delegates to the
 * generated ChargerPrice serializer, or encodes null.
 */
package com.example.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

object FlexiblePriceSerializer : KSerializer<ChargerPrice?> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("FlexibleChargerPrice")

    override fun deserialize(decoder: Decoder): ChargerPrice? {
        // Only JSON input is handled; any other decoder gets null back without anything being
        // read.
        val jsonDecoder = decoder as? JsonDecoder ?: return null
        val element = jsonDecoder.decodeJsonElement()

        if (element is JsonObject) {
            // amount wins over price; an object with neither as a number, e.g. {"price":"free"},
            // yields null.
            val amount = element["amount"]?.jsonPrimitive?.doubleOrNull 
                ?: element["price"]?.jsonPrimitive?.doubleOrNull
                ?: return null
            val currency = element["currency"]?.jsonPrimitive?.contentOrNull ?: "PKR"
            // per wins over unit, so {"price":25,"unit":"session"} becomes 25.0 PKR per session.
            val per = element["per"]?.jsonPrimitive?.contentOrNull 
                ?: element["unit"]?.jsonPrimitive?.contentOrNull 
                ?: "kWh"
            return ChargerPrice(amount = amount, currency = currency, per = per)
        } else if (element is JsonPrimitive) {
            // A number or numeric string such as "30" becomes 30.0 PKR per kWh; arrays and other
            // primitives fall through to null.
            val amount = element.doubleOrNull
            if (amount != null) {
                return ChargerPrice(amount = amount, currency = "PKR", per = "kWh")
            }
        }
        return null
    }

    override fun serialize(encoder: Encoder, value: ChargerPrice?) {
        if (value == null) {
            encoder.encodeNull()
        } else {
            encoder.encodeSerializableValue(ChargerPrice.serializer(), value)
        }
    }
}
