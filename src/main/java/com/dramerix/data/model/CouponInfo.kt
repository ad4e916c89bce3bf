/*
 * Carries a coupon summary between Android components as a Parcelable data class. Fields are
 * written and read one by one in a fixed order, so writeToParcel and the Parcel constructor must
 * change together when a property is added or moved. Only stockAmount and receivedType can be
 * reassigned after construction.
 */
package com.dramerix.data.model

import android.os.Parcel
import android.os.Parcelable

data class CouponInfo(
    val amount: Int? = 0,
    val barAddress: String? = "",
    val barArea: String? = "",
    val barCity: String? = "",
    val barLogo: String? = "",
    val barName: String? = "",
    val barProvince: String? = "",
    val id: Int? = 0,
    val receivedAmount: Int? = 0,
    val remark: String? = "",

    var stockAmount: Int? = 0,
    var receivedType: Int? = 0,
) : Parcelable {
    /**
     * Reads fields in the order writeToParcel writes them. The Int fields go through readValue, so
     * a null written by writeValue comes back as null, not 0.
     */
    constructor(source: Parcel) : this(
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(amount)
        dest.writeString(barAddress)
        dest.writeString(barArea)
        dest.writeString(barCity)
        dest.writeString(barLogo)
        dest.writeString(barName)
        dest.writeString(barProvince)
        dest.writeValue(id)
        dest.writeValue(receivedAmount)
        dest.writeString(remark)
        dest.writeValue(stockAmount)
        dest.writeValue(receivedType)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CouponInfo> = object : Parcelable.Creator<CouponInfo> {
            override fun createFromParcel(source: Parcel): CouponInfo {
                return CouponInfo(source)
            }

            override fun newArray(size: Int): Array<CouponInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
