/*
 * Maps the device's manufacturer and brand names to a vendor for the battery-hint text.
 */
package app.healing

import android.os.Build

/** Phone makers whose own background-start settings the battery hint points to. */
enum class DeviceVendor { NOTHING, XIAOMI, HUAWEI, HONOR, ONEPLUS, OPPO, REALME, VIVO, SAMSUNG, ASUS, OTHER }

/** The maker of this device, from its manufacturer and brand names. */
fun detectDeviceVendor(): DeviceVendor {
    // Both names are joined and lowercased, so a match in either counts and case does not matter.
    val name = (Build.MANUFACTURER.orEmpty() + " " + Build.BRAND.orEmpty()).lowercase()
    // Checks run in order and the first match wins, so a name containing two vendors' words maps
    // to the earlier entry.
    return when {
        "nothing" in name -> DeviceVendor.NOTHING
        "xiaomi" in name || "redmi" in name || "poco" in name -> DeviceVendor.XIAOMI
        "honor" in name -> DeviceVendor.HONOR
        "huawei" in name -> DeviceVendor.HUAWEI
        "oneplus" in name -> DeviceVendor.ONEPLUS
        "realme" in name -> DeviceVendor.REALME
        "oppo" in name -> DeviceVendor.OPPO
        "vivo" in name -> DeviceVendor.VIVO
        "samsung" in name -> DeviceVendor.SAMSUNG
        "asus" in name -> DeviceVendor.ASUS
        else -> DeviceVendor.OTHER
    }
}
