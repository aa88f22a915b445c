package com.lorrato.mgbottle.realms;

import io.realm.RealmObject;

/**
 * One tag in a User's tag lists. Each user holds its own tag objects.
 */
public class UserTag extends RealmObject {
    public String ID;
    public String name;
}
