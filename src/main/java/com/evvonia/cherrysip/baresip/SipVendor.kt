/*
 * Parses a raw "brand-model" string into a vendor subtype and prints it back as brand-model. Known
 * brands, matched case-insensitively, map to subclasses that fix the brand spelling; null, blank
 * or other brands become Generic.
 */
package com.evvonia.cherrysip.baresip

sealed class SipVendor private constructor(val brand: String, val model: String) {


    fun toIdentityString() = "$brand-$model"

    override fun toString() = toIdentityString()

    companion object {
        private const val DELIMITER = "-"

        fun parse(rawString: String?): SipVendor {
            if (rawString.isNullOrBlank()) return Generic("Unknown", "Unknown")

            // Limit 2 keeps later dashes in the model: "cisco-SX-20" gives brand "cisco" and model
            // "SX-20", then Cisco with brand "Cisco".
            val parts = rawString.split(DELIMITER, limit = 2)
            val brand = parts.getOrNull(0) ?: "Unknown"
            // A string without a dash, such as "Polycom", yields model "Generic".
            val model = parts.getOrNull(1) ?: "Generic"

            // The brand is compared in lower case
            return when (brand.lowercase()) {
                "xyt" -> Xyt(model = model)
                "moyun" -> Moyun(model = model)
                "cisco" -> Cisco(model = model)
                "suzhoukeda" -> SuzhouKEDA(model = model)
                else -> Generic(brand = brand, model = model)
            }
        }
    }

    class Xyt(model: String) : SipVendor("xyt", "xswitch")
    class Moyun(model: String) : SipVendor("Moyun", model)
    class Cisco(model: String) : SipVendor("Cisco", model)
    class SuzhouKEDA(model: String) : SipVendor("SuzhouKEDA", model)
    class Generic(brand: String, model: String) : SipVendor(brand, model)
}
