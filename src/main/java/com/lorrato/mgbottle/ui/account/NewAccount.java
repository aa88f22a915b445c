/*
 * Serializable holder for a new account's profile fields, with a string key constant for storing
 * or passing it.
 */
package com.lorrato.mgbottle.ui.account;

import java.io.Serializable;

public class NewAccount implements Serializable {
    public static final String KEY_NEW_ACCOUNT = "key_new_account";

    public String name;
    public int gender;
    public long birthday;
    public String country;
    public String province;
    public String city;
    public String avatarFile;
}
