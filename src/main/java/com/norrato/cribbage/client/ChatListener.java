/*
 * Single-method interface that takes a chat text string; each implementer decides what handling it
 * means.
 */
package com.norrato.cribbage.client;

public interface ChatListener {
    void sendChat(String text);
}
