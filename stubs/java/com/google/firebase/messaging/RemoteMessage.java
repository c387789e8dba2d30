package com.google.firebase.messaging;

/**
 * Plain stand-in for a Firebase Cloud Messaging message; the app reads none of its content.
 */
public class RemoteMessage {
}
