/*
 * Holds a user's cargo search filter choices as lists of picked tags plus free-text bounds, and
 * turns them into the query parameters of a cargo search request. toQueryParams reads the lists
 * and drops the "不限" entry. It swaps in the vehicle's own length or model where those tags were
 * picked and rewrites price and distance labels into numeric ranges. It then joins each list into
 * one comma-separated value under its own key.
 */
package com.miteria.cargo.data

import kotlinx.serialization.Serializable

@Serializable
data class FilterCriteria(
    val carTypes: List<String> = emptyList(),
    val carLengths: List<String> = emptyList(),
    val carModels: List<String> = emptyList(),
    val priceRanges: List<String> = emptyList(),
    val distances: List<String> = emptyList(),
    val cargoTypes: List<String> = emptyList(),
    val platforms: List<String> = emptyList(),
    // Kept for the UI; not sent as a query parameter
    val loadTimes: List<String> = emptyList(),
    val weightRanges: List<String> = emptyList(),
    
    // Custom inputs
    val customStartTime: String = "",
    val customEndTime: String = "",
    val customMinWeight: String = "",
    val customMaxWeight: String = ""
) {
    /**
     * The vehicle may be null, and only the "我的车长" and "我的车型" tags depend on it. A key is added
     * only when its filter yields at least one value, so an all-default instance returns an empty
     * map. Keys keep the order in which they are added below.
     */
    fun toQueryParams(vehicle: Vehicle?): Map<String, String> {
        val params = mutableMapOf<String, String>()

        // An empty list or one holding only "不限" adds no key, while ["不限", "A", "B"] becomes
        // "A,B". Car types and platforms follow the same pattern.
        if (cargoTypes.any { it != "不限" }) {
            val filtered = cargoTypes.filter { it != "不限" }
            params["CargoSearch[goods_type]"] = filtered.joinToString(",")
        }

        if (carTypes.any { it != "不限" }) {
            val filtered = carTypes.filter { it != "不限" }
            params["CargoSearch[transport_type]"] = filtered.joinToString(",")
        }

        if (carLengths.any { it != "不限" }) {
            // "我的车长" stands for the vehicle's own length and is dropped when that is unknown
            val vehicleLength = vehicle?.carLength
            // Empty tags are removed both before and after mapping. distinct() merges a picked
            // length that equals the vehicle's own, so ["9.6", "我的车长"] with a vehicle length of
            // "9.6" gives just "9.6".
            val mappedLengths = carLengths
                .filter { it != "不限" && it.isNotEmpty() }
                .mapNotNull { 
                    if (it == "我的车长") {
                        vehicleLength
                    } else {
                        it
                    }
                }
                .filter { it.isNotEmpty() }
                .distinct()

            if (mappedLengths.isNotEmpty()) {
                params["CargoSearch[car_length]"] = mappedLengths.joinToString(",")
            }
        }

        if (carModels.any { it != "不限" }) {
            // "我的车型" stands for the vehicle's own model and is dropped when that is unknown
            val vehicleModel = vehicle?.carModel
            // Duplicates are not removed here, so a picked model equal to the vehicle's model
            // appears twice.
            val mappedModels = carModels
                .filter { it != "不限" }
                .mapNotNull { 
                    if (it == "我的车型") {
                        vehicleModel
                    } else {
                        it
                    }
                }
                .filter { it != "不限" && it.isNotEmpty() }

            // The key is left out when no model remains, such as when only "我的车型" was chosen and
            // the vehicle is null.
            if (mappedModels.isNotEmpty()) {
                params["CargoSearch[car_model]"] = mappedModels.joinToString(",")
            }
        }

        if (platforms.any { it != "不限" }) {
            val filtered = platforms.filter { it != "不限" }
            params["CargoSearch[platform]"] = filtered.joinToString(",")
        }

        // Weight
        if (!weightRanges.contains("不限")) {
            // Any "不限" in the list skips weight entirely, custom bounds included, whereas the
            // other filters only drop that entry.
            val allWeightRanges = weightRanges.filter { it != "不限" }.toMutableList()
            
            // A custom range is added only when at least one bound was entered
            if (customMinWeight.isNotEmpty() || customMaxWeight.isNotEmpty()) {
                 // A missing bound falls back to 0 or 1000, so a minimum of "5" with no maximum
                 // gives "5-1000".
                 val s = if(customMinWeight.isEmpty()) "0" else customMinWeight
                 val e = if(customMaxWeight.isEmpty()) "1000" else customMaxWeight
                 allWeightRanges.add("$s-$e")
            }

            if (allWeightRanges.isNotEmpty()) {
                params["CargoSearch[weight_range]"] = allWeightRanges.joinToString(",")
            }
        }

        // Price
        if (priceRanges.any { it != "不限" }) {
            // Known labels become numeric ranges, and "5000元以上" gets an open upper end. Any other
            // tag passes through unchanged, so ["500元以下", "5000元以上"] gives "0-500,5000-".
            val mapped = priceRanges.filter { it != "不限" }.map { tag ->
                when(tag) {
                    "2000-5000元" -> "2000-5000"
                    "1000-2000元" -> "1000-2000"
                    "5000元以上" -> "5000-"
                    "500元以下" -> "0-500"
                    "500-1000元" -> "500-1000"
                    else -> tag
                }
            }
            params["CargoSearch[price_range]"] = mapped.joinToString(",")
        }

        // Distance
        if (distances.any { it != "不限" }) {
             // Mapped the same way as prices, so ["50公里内", "500公里以上"] yields "0-50,500-".
             val mapped = distances.filter { it != "不限" }.map { tag ->
                 when(tag) {
                     "200-500公里" -> "200-500"
                     "50-100公里" -> "50-100"
                     "50公里内" -> "0-50"
                     "100-200公里" -> "100-200"
                     "500公里以上" -> "500-"
                     else -> tag
                 }
             }
             params["CargoSearch[distance_range]"] = mapped.joinToString(",")
        }

        return params
    }
}
