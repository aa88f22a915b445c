/*
 * Declares an empty activity screen whose behaviour comes entirely from BaseActivity.
 */
package com.lorrato.mgbottle.ui.more;

import com.lorrato.mgbottle.ui.base.BaseActivity;

public class ChancePostActivity extends BaseActivity {
}
