/*
 * Declares an empty public class with no members of its own.
 */
package com.lorrato.mgbottle.helpers.aliyunoss;

public class Info {


}
