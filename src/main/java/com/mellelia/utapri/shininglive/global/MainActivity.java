/*
 * Subclasses FirebaseMessagingUnsafeActivity without adding or overriding any members.
 */
package com.mellelia.utapri.shininglive.global;

import com.mellelia.jackpot.notification.FirebaseMessagingUnsafeActivity;

public class MainActivity extends FirebaseMessagingUnsafeActivity {
}
