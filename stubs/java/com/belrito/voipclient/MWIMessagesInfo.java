/*
 * Stand-in for the VoIP SDK's (com.belrito.voipclient, a native SIP stack and media engine that can't be had here)
 * message-waiting counts.
 */
package com.belrito.voipclient;

/**
 * The counts of a message-waiting indication.
 */
public class MWIMessagesInfo
{
    /** Number of new messages. */
    public int newMessages;
}
