/*
 * Firebase messaging service subclass adding one process-wide static string, initially empty.
 */
package com.mivolix;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MessagingService extends FirebaseMessagingService {
    public static String lastOpenPage = "";
}
