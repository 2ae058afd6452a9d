/*
 * Phone-number-to-contact lookup that here always returns an empty string.
 */
package com.fenberen.util;

import android.content.Context;

public class AddressBookUtil
{
    public static String queryNameByTel(Context mContext, String tel) {
        return "";
    }
}
